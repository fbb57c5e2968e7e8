package com.apptimize;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages connection lifecycle and automatic reconnection for a socket transport.
 *
 * <p>The constructor accepts the target URL, the {@link TransportFactory} describing the
 * transport, a callback for inbound traffic and the shared {@link ConfigContext} so the
 * connection can coordinate with lifecycle timers and scheduling.
 */
public class SocketConnection {
    ConnectionState state = ConnectionState.DISCONNECTED;
    private final ConfigContext environment;
    private final TimerFactory scheduler;
    private final Transport transport;
    private final SocketMessageHandler messageHandler;
    private final String url;
    private boolean warned = false;
    Timer reconnectTimer;
    static final String tag;
    private static final String[] messages;

    private final StateListener lifecycleListener;
    final ScheduledTimer connectTimeout;

    // Log messages are stored XOR-encoded and decoded once when the class is loaded.
    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        messages = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            messages[index] = decode(encoded[index]);
        }
        tag = SocketConnection.class.getSimpleName();
    }

    /**
     * Decodes a string stored XOR-encoded with a five-character rotating key.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 72;
                    break;
                case 1:
                    key = 83;
                    break;
                case 2:
                    key = 16;
                    break;
                case 3:
                    key = 95;
                    break;
                default:
                    key = 86;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Creates a connection wrapper bound to a specific transport implementation.
     *
     * @param url endpoint definition that encompasses the remote address and any auxiliary
     *            identifiers needed by the transport layer
     * @param socketOptions protocol descriptor responsible for creating the underlying {@link
     *                      Transport}
     * @param callback listener invoked whenever the transport produces inbound messages
     * @param configContext shared configuration/state holder providing access to scheduling
     *                      facilities and runtime options
     */
    public SocketConnection(String url, TransportFactory socketOptions, SocketMessageHandler callback,
                            ConfigContext configContext) {
        int counter = StateCounter.value;
        lifecycleListener = new ConnectionStateListener(this);
        this.url = url;
        this.messageHandler = callback;
        this.environment = configContext;
        this.scheduler = configContext.getScheduler();

        final List<String> headers = Collections.emptyList();
        this.transport = socketOptions.createTransport(URI.create(url), new FnCallbackAdapter(this), headers);
        this.connectTimeout = this.environment.getScheduler().createTimer(new ConnectTimeoutTask(this));
        if (Describable.enabled) {
            counter++;
            StateCounter.value = counter;
        }
    }
    public synchronized boolean isConnected() {
        return state == ConnectionState.OPEN;
    }

    /**
     * @return the absolute URL supplied when the connection was created.
     */
    public String getUrl() {
        return url;
    }

    /**
     * Initiates the connection lifecycle. Only logs a warning if the connection is not disconnected.
     */
    public synchronized void connect() {
        if (state != ConnectionState.DISCONNECTED) {
            ApptimizeLog.warningLocal(tag, messages[0]);
            return;
        }
        this.state = ConnectionState.STARTING;
        startConnecting();
    }

    /**
     * Disconnects from the server.
     */
    public synchronized void disconnect() {
        int counter = StateCounter.value;
        if (state == ConnectionState.DISCONNECTED) {
            return;
        }

        if (this.state == ConnectionState.CONNECTING) {
            Analytics.disable();
            this.state = ConnectionState.DISCONNECTING;
            this.scheduleReconnect(messages[2]);
            if (counter == 0) {
                return;
            }
        }

        if (this.state == ConnectionState.OPEN) {
            Analytics.disable();
            this.state = ConnectionState.DISCONNECTING;
            transport.close();
            if (counter == 0) {
                return;
            }
        }

        ApptimizeLog.debugLocal(tag, messages[1]);
    }

    /**
     * Stops connection activity, closes the transport, and prevents automatic reconnections.
     */
    public synchronized void shutdown() {
        Analytics.disable();
        this.transport.close();
        state = ConnectionState.DISCONNECTED;
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
        }
    }
    public void send(JSONObject message) {
        synchronized(this) {
            if (this.state != ConnectionState.OPEN) {
                ApptimizeLog.warningLocal(tag, messages[12] + message.toString());
                return;
            }
        }
        Analytics.writeEntry("", message);
        try {
            final byte[] bytes = ArgumentChecks.toBytes(message.toString());
            transport.sendBytes(bytes);
        } catch (IOException e) {
            ApptimizeLog.errorLocal(tag, messages[11], e);
        }
    }
    final void startConnecting() {
        environment.eventDispatcher().setStateListener(lifecycleListener);
        environment.eventDispatcher().startLink();
    }
    final void cancelConnect() {
        environment.eventDispatcher().pause();
    }
    final synchronized void openTransport() {
        if (state != ConnectionState.RECONNECT_WAIT) {
            ApptimizeLog.warningLocal(tag, messages[10] + state);
        }
        if (state == ConnectionState.DISCONNECTED) {
            ApptimizeLog.debugLocal(tag, messages[9]);
            return;
        }
        this.state = ConnectionState.CONNECTING;
        transport.open();
        connectTimeout.schedule(ConnectTimeoutTask.TIMEOUT_MS);
    }

    final void onOpened() {
        synchronized(this) {
            if (state == ConnectionState.DISCONNECTED) {
                transport.close();
                return;
            }
            if (state == ConnectionState.DISCONNECTING) {
                return;
            }
            if (state != ConnectionState.CONNECTING) {
                ApptimizeLog.warningLocal(tag, messages[16] + state);
            }
            warned = false;
            state = ConnectionState.OPEN;
            Analytics.enable();
        }

        ApptimizeLog.debugForcedLocal(tag, messages[15]);
        messageHandler.onOpen();
    }
    final void scheduleReconnect(String message) {
        try {
            synchronized(this) {
                if (state == ConnectionState.DISCONNECTED) {
                    cancelConnect();
                    return;
                }
                warnReconnecting();
                state = ConnectionState.RECONNECT_WAIT;
                if (reconnectTimer != null) {
                    reconnectTimer.cancel();
                }
                reconnectTimer = this.scheduler.createTimer();
                ReconnectTimerTask task = new ReconnectTimerTask(this);
                reconnectTimer.schedule(task, 3000);
            }
        } finally {
            messageHandler.onClose();
        }
    }

    private synchronized void warnReconnecting() {
        if (state == ConnectionState.DISCONNECTING || state == ConnectionState.DISCONNECTED) {
            return;
        }

        if (warned && state == ConnectionState.CONNECTING) {
            return;
        }
        warned = true;
        String message = state == ConnectionState.CONNECTING ? (StateCounter.value != 0 ? messages[8] : messages[6]) : messages[8];
        ApptimizeLog.warningForcedLocal(tag, message + messages[7]);
    }

    /**
     * Logs a transport error according to the current state.
     * @param ex The error reported by the transport
     */
    synchronized void handleError(Exception ex) {
        if (state == ConnectionState.DISCONNECTING || state == ConnectionState.DISCONNECTED) {
            ApptimizeLog.warningForcedLocal(tag, messages[4], ex);
            return;
        }
        if (state == ConnectionState.CONNECTING) {
            if (warned) {
                return;
            }
            warned = true;
            ApptimizeLog.warningForcedLocal(tag, messages[3]);
            return;
        }
        ApptimizeLog.errorForcedLocal(tag, messages[5], ex);
    }

    /**
     * Handles text messages from the WebSocket connection.
     * Forwards valid JSON messages to registered callbacks.
     * @param message The text message received from the server
     */
    void handleTextMessage(String message) {
        synchronized (this) {
            if (state != ConnectionState.OPEN) {
                ApptimizeLog.debugLocal(tag, messages[14] + message);
                return;
            }
        }
        try {
            JSONObject jsonMessage = new JSONObject(message);
            Analytics.writeEntry("", jsonMessage);
            this.messageHandler.onMessage(jsonMessage);
        } catch (JSONException exception) {
            ApptimizeLog.errorLocal(tag, messages[13], exception);
        }
    }

    /**
     * Handles binary messages from the WebSocket connection.
     * Decodes the bytes and forwards the resulting JSON message to the callback.
     * @param bytes The binary message received from the server
     */
    void handleBinaryMessage(byte[] bytes) {
        synchronized (this) {
            if (state != ConnectionState.OPEN) {
                ApptimizeLog.debugLocal(tag, messages[17]);
                return;
            }
        }
        try {
            final String text = ArgumentChecks.fromBytes(bytes);
            final JSONObject jsonMessage = new JSONObject(text);
            Analytics.writeEntry("", jsonMessage);
            this.messageHandler.onMessage(jsonMessage);
        } catch (IOException exception) {
            ApptimizeLog.errorLocal(tag, messages[19]);
        } catch (JSONException exception) {
            ApptimizeLog.errorLocal(tag, messages[18], exception);
        }
    }

}
