package com.apptimize;

/**
 * Runs a task handed to the main thread by AppEnvironment.runOnMainThread, logging a failure.
 */
final class MainThreadTask implements Runnable {
    final Describable task;

    MainThreadTask(Describable task) {
        this.task = task;
    }

    @Override
    public void run() {
        // A failure is logged under AppEnvironment's tag instead of reaching the main looper.
        SafeRunner.run(AppEnvironment.tag, task);
    }
}
