package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * The details of a WATCHDOG report: why the watchdog fired and the state of the threads it watches.
 */
final class StallReport implements Provider<Map<String, Object>> {
    private static final String[] keys = {"", ""};

    /**
     * Kept, but only reason and threads go into the details.
     */
    final WatchdogThread thread;
    final String reason;
    final String threads;

    StallReport(WatchdogThread thread, String reason, String threads) {
        this.thread = thread;
        this.reason = reason;
        this.threads = threads;
    }

    @Override
    public Map<String, Object> get() {
        // A new map on each call: keys[0] holds the reason, keys[1] the threads text.
        Map<String, Object> details = new HashMap<String, Object>();
        details.put(keys[0], reason);
        details.put(keys[1], threads);
        return details;
    }
}
