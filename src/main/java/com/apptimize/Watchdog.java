package com.apptimize;

import java.util.Map;
import java.util.Set;

/**
 * The watchdog: runs a WatchdogThread that checks that the main thread and the SDK's dispatcher thread answer in
 * time, and reports WATCHDOG through the context's ErrorReporter, with their stack traces, when one does not.
 */
final class Watchdog {
    static final String TAG = Watchdog.class.getSimpleName();

    /** The context whose error reporter gets the watchdog's report. */
    static ConfigContext client;

    private final int intervalMs;
    private WatchdogThread thread;

    Watchdog(ConfigContext client, int intervalMs) {
        // Static: reports go to the context of the watchdog that was constructed last.
        Watchdog.client = client;
        this.intervalMs = intervalMs;
    }

    /** Starts watching; a watchdog already running is left as it is. */
    synchronized void start() {
        // A dead thread is replaced, so start works again after the thread has ended.
        if (thread == null || !thread.isAlive()) {
            thread = new WatchdogThread(this, intervalMs);
            // Daemon, so the watchdog never keeps the process alive.
            thread.setDaemon(true);
            thread.start();
        }
    }

    /** Stops watching. */
    synchronized void stop() {
        if (thread != null) {
            // Interrupting asks the thread to end; stop does not wait for it.
            thread.interrupt();
            thread = null;
        }
    }

    /** The stack traces and the states of the live threads whose ids are given. */
    static ThreadDump collectThreadDump(Set<Long> threadIds) {
        StringBuilder stackTraces = new StringBuilder();
        StringBuilder threadStates = new StringBuilder();
        // A snapshot of live threads only. Ids with no live thread add nothing, and an empty set
        // gives two empty strings.
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread t = entry.getKey();
            if (!threadIds.contains(t.getId())) {
                continue;
            }
            // Each thread gets its name line and then one tab-indented line per frame. Its state
            // goes on one "name STATE" line.
            stackTraces.append(t.getName()).append('\n');
            for (StackTraceElement element : entry.getValue()) {
                stackTraces.append('\t').append(element).append('\n');
            }
            threadStates.append(t.getName()).append(' ').append(t.getState()).append('\n');
        }
        return new ThreadDump(stackTraces.toString(), threadStates.toString());
    }
}
