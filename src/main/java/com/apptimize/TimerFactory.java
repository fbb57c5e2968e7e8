package com.apptimize;

import java.util.Timer;

/**
 * Factory of the SDK's timers (and of the socket parts), handed out by ConfigContext.
 */
class TimerFactory {
    /** A timer that runs the task on the shared scheduler when armed. */
    ScheduledTimer createTimer(Describable task) {
        // Each call makes a new timer, all sharing the one scheduler.
        return new ScheduledTimer(ExecutorHolder.scheduler, task);
    }

    /** A new daemon timer thread (the dashboard socket's reconnect timer). */
    Timer createTimer() {
        // Each call starts a new thread; being a daemon, it does not keep the process alive.
        return new Timer(true);
    }
}
