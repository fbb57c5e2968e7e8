package com.apptimize;

/**
 * A drawable cannot be wrapped on this Android version.
 */
class UnsupportedSdkException extends RuntimeException {
    UnsupportedSdkException(String message) {
        super(message);
    }
}
