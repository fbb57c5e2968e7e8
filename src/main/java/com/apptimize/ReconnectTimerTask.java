/*
 * On each timer tick, hands a ReconnectTask built from this task to SafeRunner, under the socket
 * connection's tag.
 */
package com.apptimize;

import java.util.TimerTask;

class ReconnectTimerTask extends TimerTask {
    final SocketConnection socketConnection;

    ReconnectTimerTask(SocketConnection socketConnection) {
        this.socketConnection = socketConnection;
    }

    @Override
    public void run() {
        SafeRunner.run(SocketConnection.tag, new ReconnectTask(this));
    }
}
