package com.apptimize;

/**
 * The states of the dashboard socket (SocketConnection).
 */
enum ConnectionState {
    DISCONNECTED,
    STARTING,
    /**
     * ConnectTimeoutTask acts only in this state.
     */
    CONNECTING,
    OPEN,
    DISCONNECTING,
    RECONNECT_WAIT
}
