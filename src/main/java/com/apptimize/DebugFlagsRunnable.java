package com.apptimize;

/**
 * Runs a task handed to the main thread by AppEnvironment.runOnMainThread, logging a failure.
 */
final class DebugFlagsRunnable implements Runnable {
    final Describable task;

    DebugFlagsRunnable(Describable task) {
        this.task = task;
    }

    @Override
    public void run() {
        SafeRunner.run(AppEnvironment.tag, task);
    }
}
