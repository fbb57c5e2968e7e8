/*
 * Sends log entries as JSON objects to a SocketConnection when one is set, and also adds each
 * entry to the pending queue so flushPending can send it later. setClient installs the client and
 * clearClient removes it. Every read or write of client happens under lock.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public final class RemoteLogger {
    /**
     * Decoded strings, indexed by position: buildEntry uses them as JSON keys and fixed values,
     * and the error paths use them as local log text.
     */
    private static final String[] messages;

    // Keys and messages are stored XOR-encoded and decoded once when the class is loaded.
    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", ""};
        messages = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            messages[index] = decode(encoded[index]);
        }
    }

    public static final String tag = RemoteLogger.class.getSimpleName();
    private static SocketConnection client;
    /**
     * Guards client. log holds it across both queueing and sending, so entries from concurrent log
     * calls reach the queue and the client in the same order.
     */
    private static final Object lock = new Object();
    private static final EventQueue<JSONObject> pending = new EventQueue<JSONObject>(100);

    /**
     * Decodes a string stored XOR-encoded with a five-character rotating key.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // Character i uses the key chosen by i % 5. Because XOR is its own inverse, the same
            // routine both encodes and decodes.
            switch (index % 5) {
                case 0:
                    key = 118;
                    break;
                case 1:
                    key = 116;
                    break;
                case 2:
                    key = 103;
                    break;
                case 3:
                    key = 64;
                    break;
                default:
                    key = 110;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public static void setClient(SocketConnection captiveClient) {
        synchronized (lock) {
            RemoteLogger.client = captiveClient;
        }
    }

    public static void clearClient() {
        synchronized (lock) {
            RemoteLogger.client = null;
        }
    }

    /**
     * Builds a new envelope on each call. The inner record holds a fixed pair, the current time in
     * milliseconds, the severity and the tag. It is nested under one key of an outer object that
     * also carries a fixed pair.
     */
    private static JSONObject buildEntry(String severity, String tag, String message, Throwable error) throws JSONException {
        JSONObject messageData = new JSONObject();
        messageData.put(messages[8], messages[3]);
        messageData.put(messages[7], System.currentTimeMillis());
        messageData.put(messages[6], severity);
        messageData.put(messages[11], tag);
        // A null message or error leaves its key out instead of writing a null value.
        if (message != null) {
            messageData.put(messages[10], message);
        }
        if (error != null) {
            // The text is the canonical class name, a fixed separator, then getMessage(). A
            // missing message shows up as the text null.
            messageData.put(messages[9], error.getClass().getCanonicalName() + messages[5] + error.getMessage());
        }

        JSONObject envelope = new JSONObject();
        envelope.put(messages[4], messages[2]);
        envelope.put(messages[1], messageData);
        return envelope;
    }

    /**
     * Returns the queued object, or null if building it failed. In that case nothing is queued and
     * the failure is only logged locally.
     */
    private static JSONObject queueEntry(String severity, String tag, String message, Throwable error) {
        try {
            final JSONObject msg = buildEntry(severity, tag, message, error);
            RemoteLogger.pending.add(msg);
            return msg;
        } catch(JSONException e) {
            ApptimizeLog.errorLocal(RemoteLogger.tag, messages[0], e);
            return null;
        }
    }

    private static boolean sendToClient(String severity, String tag, String message, Throwable error) {
        final SocketConnection feed;
        // Copies the reference under lock, so a clearClient call cannot null it between the check
        // and the send.
        synchronized (lock) {
            feed = RemoteLogger.client;
        }
        if (feed == null) {
            return false;
        }

        try {
            final JSONObject envelope = buildEntry(severity, tag, message, error);
            feed.send(envelope);
            return true;
        } catch(JSONException e) {
            ApptimizeLog.errorLocal(RemoteLogger.tag, messages[12], e);
            return false;
        }
    }

    /**
     * Returns true only when a client was set and the entry was built and handed to it. The entry
     * is queued either way, unless building it failed.
     */
    public static boolean log(String severity, String tag, String message, Throwable error) {
        // sendToClient takes lock again. Java monitors are reentrant, so this nested acquire does
        // not block.
        synchronized (lock) {
            queueEntry(severity, tag, message, error);
            return sendToClient(severity, tag, message, error);
        }
    }

    public static void flushPending() {
        final boolean enabled = ApptimizeLog.enabled;
        synchronized (lock) {
            // With no client the queue is left untouched, so its entries wait for a flush after
            // setClient.
            if (RemoteLogger.client == null) {
                return;
            }
            for (JSONObject message: pending.drain()) {
                RemoteLogger.client.send(message);
                if (enabled) {
                    break;
                }
            }
        }
    }


}
