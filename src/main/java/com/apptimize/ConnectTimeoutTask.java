package com.apptimize;

/**
 * Gives up a dashboard connection attempt still not open after TIMEOUT_MS; SocketConnection then retries in 3 s.
 */
class ConnectTimeoutTask extends Describable {
    static final long TIMEOUT_MS = 10000;

    final SocketConnection socket;

    ConnectTimeoutTask(SocketConnection socket) {
        this.socket = socket;
    }

    @Override
    public void run() {
        // Under the socket's lock the state cannot change between the check and the disconnect; an
        // attempt that has already opened is left alone.
        synchronized (socket) {
            if (socket.state == ConnectionState.CONNECTING) {
                socket.disconnect();
            }
        }
    }
}
