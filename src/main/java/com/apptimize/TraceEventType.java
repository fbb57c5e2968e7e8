package com.apptimize;

/**
 * The kinds of entry in the method trace: a hooked method, and a task's start, error, finish and callback.
 */
enum TraceEventType {
    /**
     * One entry kind per traced event.
     */
    METHOD,
    START,
    ERROR,
    FINISH,
    CALLBACK
}
