package com.apptimize;

/**
 * Posted to a View by ActivityDispatcher.postTo: runs the task on the UI thread as the dispatcher's running task.
 */
final class ViewPostTask extends Describable {
    final ActivityDispatcher dispatcher;
    final Describable task;

    ViewPostTask(ActivityDispatcher dispatcher, Describable task) {
        this.dispatcher = dispatcher;
        this.task = task;
    }

    @Override
    public void run() {
        // Goes through the dispatcher because calling task.run() directly would skip recording it
        // as the running task.
        dispatcher.runSync(task);
    }
}
