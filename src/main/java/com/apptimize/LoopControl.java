package com.apptimize;

/**
 * Holder of opaque flags (always false) that only guard dead branches.
 */
final class LoopControl {
    /**
     * Static fields start false; nothing in this class assigns them.
     */
    static boolean loopBreak;
    static boolean breakEarly;

    private LoopControl() {
    }
}
