package com.apptimize;

/**
 * The stack traces and thread states that the watchdog collects from the threads it watches.
 */
final class ThreadDump {
    final String stackTraces;
    final String lockInfo;

    ThreadDump(String stackTraces, String lockInfo) {
        this.stackTraces = stackTraces;
        this.lockInfo = lockInfo;
    }
}
