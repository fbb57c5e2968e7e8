package com.apptimize;

/**
 * The stack traces and thread states that the watchdog collects from the threads it watches.
 */
final class ThreadDump {
    /**
     * Both fields are fixed when the dump is made.
     */
    final String stackTraces;
    final String threadStates;

    ThreadDump(String stackTraces, String threadStates) {
        this.stackTraces = stackTraces;
        this.threadStates = threadStates;
    }
}
