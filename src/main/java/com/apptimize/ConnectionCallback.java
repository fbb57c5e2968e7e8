package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * PreferenceEdit of NetworkClient.sendRequest: keeps the connection of a successful response; it stays null otherwise.
 */
class ConnectionCallback implements ResponseCallback<JSONObject> {
    final NetworkClient client;
    /**
     * Shared with the caller. Only onSuccess sets it, so a null value afterwards means no
     * successful response.
     */
    final AtomicReference<HttpURLConnection> connection;

    ConnectionCallback(NetworkClient client, AtomicReference<HttpURLConnection> connection) {
        this.client = client;
        this.connection = connection;
    }

    @Override
    public void onSuccess(JSONObject response, HttpURLConnection connection) {
        // Set on the shared reference, not on a field of this callback, so the caller sees it.
        this.connection.set(connection);
    }

    @Override
    public void onFailure() {
        // no response: no connection to keep
    }

    @Override
    public void onNotModified() {
        // no response: no connection to keep
    }

    @Override
    public void onOffline() {
        // no response: no connection to keep
    }
}
