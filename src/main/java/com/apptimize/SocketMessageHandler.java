/*
 * Callbacks for a socket connection: an incoming JSON message, opening and closing.
 */
package com.apptimize;

import org.json.JSONObject;

public interface SocketMessageHandler {
    void onMessage(JSONObject response);

    void onOpen();

    void onClose();
}
