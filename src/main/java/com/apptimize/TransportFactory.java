package com.apptimize;

import java.net.URI;
import java.util.List;

/**
 * Creates the WebSocket transport the dashboard socket runs on.
 */
class TransportFactory {
    /** A transport to the URI that reports to the callback; each header is "Name: value". */
    Transport createTransport(URI uri, SocketCallback callback, List<String> headers) {
        // Each call makes a new transport that has no connection until open().
        return new Transport(uri, callback, headers);
    }
}
