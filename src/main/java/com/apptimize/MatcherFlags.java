package com.apptimize;

/**
 * Holder of opaque flags (always false) that only guard dead branches.
 */
final class MatcherFlags {
    /**
     * A static field starts false; nothing in this class assigns it.
     */
    static boolean strict;

    private MatcherFlags() {
    }
}
