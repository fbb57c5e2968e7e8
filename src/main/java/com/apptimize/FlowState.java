package com.apptimize;

/**
 * Holder of an opaque flag (always false) that only guards dead branches.
 */
final class FlowState {
    /**
     * Defaults to false, and nothing in this class assigns it.
     */
    static boolean toggled;

    private FlowState() {
    }
}
