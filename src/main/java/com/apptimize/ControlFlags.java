package com.apptimize;

/**
 * Holder of opaque flags (always false) that only guard dead branches.
 */
final class ControlFlags {
    /**
     * Not final; nothing in this class sets them, so they start false.
     */
    static boolean flowFlag;
    static boolean shortCircuit;

    private ControlFlags() {
    }
}
