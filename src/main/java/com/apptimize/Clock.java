package com.apptimize;

/**
 * The SDK's source of the current time, in milliseconds since the epoch.
 */
class Clock {
    /**
     * This is wall-clock time, so it can jump when the device clock is changed.
     */
    long now() {
        return System.currentTimeMillis();
    }
}
