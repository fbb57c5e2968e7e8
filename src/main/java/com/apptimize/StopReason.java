package com.apptimize;

/**
 * Why setup stopped waiting for the metadata; its message is logged when the wait ran out.
 */
final class StopReason {
    /**
     * Set once, at construction.
     */
    private final String message;

    StopReason(String message) {
        this.message = message;
    }

    String getMessage() {
        return message;
    }
}
