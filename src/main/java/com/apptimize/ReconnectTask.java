package com.apptimize;

/**
 * The body of the 3 s reconnect timer: opens the dashboard socket again.
 */
class ReconnectTask extends Describable {
    final ReconnectTimerTask task;

    ReconnectTask(ReconnectTimerTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Reaches the socket connection through the timer task that made this.
        task.socketConnection.openTransport();
    }
}
