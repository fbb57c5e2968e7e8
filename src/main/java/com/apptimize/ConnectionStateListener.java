package com.apptimize;

/**
 * Told by the process lifecycle whether this process may hold the dashboard socket: opens it on start, shuts it
 * on stop.
 */
class ConnectionStateListener implements StateListener {
    final SocketConnection socket;

    ConnectionStateListener(SocketConnection socket) {
        this.socket = socket;
    }

    /**
     * Both calls go straight to the socket; this listener keeps no state of its own.
     */
    @Override
    public void onStart() {
        socket.openTransport();
    }

    @Override
    public void onStop() {
        socket.shutdown();
    }
}
