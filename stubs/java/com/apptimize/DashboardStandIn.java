package com.apptimize;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Stand-in for the dashboard, which is not part of this tree: a WebSocket server on 127.0.0.1 (a free port) that
 * accepts the SDK's socket, can send it one message (a preview config or a command), records what the SDK sends,
 * and can drop the connection. The SDK's own dashboard address comes from blank hidden strings, so tests hand the
 * SDK this server's URL directly.
 */
final class DashboardStandIn extends WebSocketServer {
    private final CountDownLatch started = new CountDownLatch(1);
    private final BlockingQueue<WebSocket> opened = new LinkedBlockingQueue<WebSocket>();
    private final BlockingQueue<WebSocket> closed = new LinkedBlockingQueue<WebSocket>();
    private final List<String> received = new ArrayList<String>();
    private volatile WebSocket current;

    private DashboardStandIn() {
        super(new InetSocketAddress("127.0.0.1", 0));
        setReuseAddr(true);
    }

    /** Starts a stand-in and waits until it listens. */
    static DashboardStandIn listen() throws InterruptedException {
        DashboardStandIn server = new DashboardStandIn();
        server.start();
        if (!server.started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("dashboard stand-in did not start");
        }
        return server;
    }

    /** The address the SDK is pointed at. */
    String url() {
        return "ws://127.0.0.1:" + getPort();
    }

    /** Waits for the SDK's next socket to open. */
    boolean awaitOpen(long millis) throws InterruptedException {
        return opened.poll(millis, TimeUnit.MILLISECONDS) != null;
    }

    /** Waits for a socket to close (from either side). */
    boolean awaitClosed(long millis) throws InterruptedException {
        return closed.poll(millis, TimeUnit.MILLISECONDS) != null;
    }

    /** Waits until a message from the SDK contains the text. */
    boolean awaitReceived(String part, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        synchronized (received) {
            while (true) {
                for (String message : received) {
                    if (message.contains(part)) {
                        return true;
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                received.wait(left);
            }
        }
    }

    /** Whether any message received so far contains the text. */
    boolean hasReceived(String part) {
        synchronized (received) {
            for (String message : received) {
                if (message.contains(part)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Sends a message (a preview config or a command) on the open socket. */
    void send(String message) {
        current.send(message);
    }

    /** Drops the open socket from the dashboard's side. */
    void drop() {
        current.close();
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        current = conn;
        opened.add(conn);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        closed.add(conn);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        record(message);
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        record(StandardCharsets.UTF_8.decode(message).toString());
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    private void record(String message) {
        synchronized (received) {
            received.add(message);
            received.notifyAll();
        }
    }
}
