package com.apptimize;

/**
 * What a Transport reports about its link: opened, a text or binary message, closed, or failed.
 */
interface SocketCallback {
    /** The opening handshake finished: the link is open. */
    void onOpen();

    /**
     * A text message.
     */
    void onMessage(String message);

    /**
     * A binary message.
     */
    void onData(byte[] data);

    /** The link closed, with the close code and reason. */
    void onClose(int code, String reason);

    /** The link failed. */
    void onFailure(Exception e);
}
