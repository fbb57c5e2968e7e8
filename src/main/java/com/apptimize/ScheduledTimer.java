package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A re-armable one-shot timer: schedule(ms) runs its task once after the delay, replacing a run still pending.
 */
class ScheduledTimer {
    private final ScheduledExecutorService executor;
    private final Runnable task;
    private ScheduledFuture<?> pending;

    ScheduledTimer(ScheduledExecutorService executor, Runnable task) {
        this.executor = executor;
        this.task = task;
    }

    synchronized void schedule(long delayMillis) {
        // Cancelling first keeps at most one run pending, and each call restarts the delay from
        // now.
        cancel();
        pending = executor.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
    }

    synchronized void cancel() {
        if (pending != null) {
            // false lets a run that has already started finish; only a run not yet started is
            // stopped.
            pending.cancel(false);
            pending = null;
        }
    }
}
