package com.apptimize;

/**
 * The body of the 3 s reconnect timer: opens the dashboard socket again.
 */
class FlushRunnable extends Describable {
    final ScheduledFlushTask task;

    FlushRunnable(ScheduledFlushTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.socketConnection.onConnected();
    }
}
