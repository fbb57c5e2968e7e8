package com.apptimize;

import org.json.JSONObject;

/**
 * Forwards each stored record to the dashboard client, when there is one.
 */
class EventForwarder {
    private final EventReportingClient client;

    EventForwarder(EventReportingClient client) {
        this.client = client;
    }

    void forward(JSONObject record) {
        if (client != null) {
            client.enqueue(record);
        }
    }
}
