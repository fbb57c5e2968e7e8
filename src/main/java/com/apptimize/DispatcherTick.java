package com.apptimize;

/**
 * Queued on the SDK's dispatcher thread by the watchdog: counts that the dispatcher answered.
 */
final class DispatcherTick extends Describable {
    final WatchdogThread thread;

    DispatcherTick(WatchdogThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        // The count rises only when the dispatcher thread runs this tick, which tells the watchdog
        // that thread is live.
        thread.configVersion++;
    }
}
