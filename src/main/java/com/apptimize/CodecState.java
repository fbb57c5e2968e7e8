package com.apptimize;

/**
 * Holder of an opaque flag (always false) that only guards dead branches of the Base64 stream.
 */
final class CodecState {
    static boolean singlePass;

    private CodecState() {
    }
}
