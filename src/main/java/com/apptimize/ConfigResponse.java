package com.apptimize;

import java.util.Date;

/**
 * A config response kept in a cache file: when it was written, and its body.
 */
class ConfigResponse {
    /**
     * Both fields are kept as passed; the Date is not copied.
     */
    private final Date timestamp;
    private final String body;

    ConfigResponse(Date timestamp, String body) {
        this.timestamp = timestamp;
        this.body = body;
    }

    Date getTimestamp() {
        return timestamp;
    }

    String getBody() {
        return body;
    }
}
