package com.apptimize;

/**
 * Whether the app runs in developer mode: then every log line prints, not only the forced ones.
 */
final class DeveloperMode {
    /**
     * volatile so a change made on one thread is seen by every logger at once.
     */
    static volatile boolean enabled;

    private DeveloperMode() {
    }
}
