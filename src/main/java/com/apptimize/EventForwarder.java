package com.apptimize;

import org.json.JSONObject;

/**
 * Forwards each stored record to the dashboard client, when there is one; the start sequence hands it the client
 * once it has made it.
 */
class EventForwarder {
    /**
     * volatile, so the client set by the start sequence is seen by forwarding threads.
     */
    volatile EventReportingClient client;

    EventForwarder(EventReportingClient client) {
        this.client = client;
    }

    void forward(JSONObject record) {
        // Until the client is set, records are dropped here, not queued.
        if (client != null) {
            client.enqueue(record);
        }
    }
}
