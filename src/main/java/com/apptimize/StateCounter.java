package com.apptimize;

/**
 * Opaque counter flag read and bumped by SocketConnection; always 0 unless Describable.enabled.
 */
final class StateCounter {
    /**
     * One value for the whole process, shared by all readers.
     */
    static int value;

    private StateCounter() {
    }
}
