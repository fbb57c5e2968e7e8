package com.apptimize;

/**
 * A task of ActivityDispatcher.post: runs on the dispatcher's serial queue as its running task.
 */
final class QueuedTask extends Describable {
    final ActivityDispatcher dispatcher;
    final Describable task;

    QueuedTask(ActivityDispatcher dispatcher, Describable task) {
        this.dispatcher = dispatcher;
        this.task = task;
    }

    @Override
    public void run() {
        // Goes through runSync, so the wrapped task counts as the dispatcher's running task.
        dispatcher.runSync(task);
    }
}
