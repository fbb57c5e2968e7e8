package com.apptimize;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

/**
 * The WebSocket link of the dashboard socket: each open() starts a new client connection and drops the previous one.
 */
class Transport {
    private final URI uri;
    private final SocketCallback callback;
    private final Map<String, String> headers = new HashMap<String, String>();
    private WebSocketClient client;

    Transport(URI uri, SocketCallback callback, List<String> headers) {
        this.uri = uri;
        this.callback = callback;
        // Each header needs a colon; the name is the trimmed text before the first one and the
        // value the rest, so "X-A: b:c" gives X-A and "b:c". For a repeated name the last one
        // wins.
        for (String header : headers) {
            int colon = header.indexOf(':');
            this.headers.put(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
        }
    }

    synchronized void open() {
        // The old link is closed first; since it is no longer current, its late events are
        // dropped.
        if (client != null) {
            closeApart(client);
        }
        client = new Link();
        // A daemon client thread does not keep the process alive.
        client.setDaemon(true);
        client.connect();
    }

    synchronized void close() {
        // The link stays current after this, so its onClose still reaches the callback; client is
        // not cleared.
        if (client != null) {
            closeApart(client);
        }
    }

    /**
     * Closes the link on a pool thread: the library reports the close while it holds the link's lock, and the
     * report takes the socket's locks, which the callers of open() and close() hold.
     */
    private static void closeApart(final WebSocketClient link) {
        ExecutorHolder.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                link.close();
            }
        });
    }

    void sendBytes(byte[] bytes) throws IOException {
        final WebSocketClient link;
        // The client is read under the lock but the send happens outside it, so a slow send does
        // not block open() or close().
        synchronized (this) {
            link = client;
        }
        try {
            link.send(bytes);
        } catch (WebsocketNotConnectedException e) {
            throw new IOException(e);
        }
    }

    private synchronized boolean isCurrent(WebSocketClient link) {
        return client == link;
    }

    /** One client connection; reports to the callback only while it is the transport's current one. */
    private final class Link extends WebSocketClient {
        Link() {
            super(Transport.this.uri, Transport.this.headers);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            // A link replaced before it opened closes itself instead of reporting an open that is
            // no longer wanted.
            if (!isCurrent(this)) {
                close();
                return;
            }
            callback.onOpen();
        }

        @Override
        public void onMessage(String message) {
            if (isCurrent(this)) {
                callback.onMessage(message);
            }
        }

        @Override
        public void onMessage(ByteBuffer data) {
            if (isCurrent(this)) {
                // Copies only the remaining bytes, from the buffer's position to its limit.
                byte[] bytes = new byte[data.remaining()];
                data.get(bytes);
                callback.onData(bytes);
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            if (isCurrent(this)) {
                callback.onClose(code, reason);
            }
        }

        @Override
        public void onError(Exception e) {
            if (isCurrent(this)) {
                callback.onFailure(e);
            }
        }
    }
}
