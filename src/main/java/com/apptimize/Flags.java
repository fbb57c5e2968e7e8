package com.apptimize;

/**
 * Holder of opaque flags (always false) that only guard dead branches.
 */
final class Flags {
    /**
     * Both default to false, and nothing in this class assigns them.
     */
    static boolean strict;
    static boolean tracingDisabled;

    private Flags() {
    }
}
