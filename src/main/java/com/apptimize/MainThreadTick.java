package com.apptimize;

/**
 * Posted to the main thread by the watchdog: counts that the main thread answered.
 */
final class MainThreadTick extends Describable {
    final WatchdogThread thread;

    MainThreadTick(WatchdogThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        // The watchdog reads this counter to see whether its ticks still run.
        thread.stateVersion++;
    }
}
