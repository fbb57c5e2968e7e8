package com.apptimize;

/**
 * A task of ActivityDispatcher.postLater: once the serial queue reaches it, it is handed on to the main thread and
 * run there as the dispatcher's running task.
 */
final class DeferredTask extends Describable {
    final ActivityDispatcher dispatcher;
    final Describable task;

    DeferredTask(ActivityDispatcher dispatcher, Describable task) {
        this.dispatcher = dispatcher;
        this.task = task;
    }

    @Override
    public void run() {
        // Runs on the serial queue but only posts onward; the task itself runs later, on the main
        // thread.
        AppEnvironment.runOnMainThread(new ViewPostTask(dispatcher, task));
    }
}
