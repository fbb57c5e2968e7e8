package com.apptimize;

import java.util.TimerTask;

class ScheduledFlushTask extends TimerTask {
    final SocketConnection socketConnection;

    ScheduledFlushTask(SocketConnection socketConnection) {
        this.socketConnection = socketConnection;
    }

    @Override
    public void run() {
        SafeRunner.run(SocketConnection.tag, new FlushRunnable(this));
    }
}
