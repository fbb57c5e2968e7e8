package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A record of a timestamp and the time span it belongs to.
 */
class LongKeyedRecordFactory extends RecordFactory {
    private static final String[] keys = {"", ""};

    private final long timestamp;
    private final TimeSpan rule;

    LongKeyedRecordFactory(LongKeyedBuilder<?> builder) {
        super(builder);
        this.timestamp = builder.getTimestamp();
        this.rule = builder.getRule();
    }

    @Override
    void writeFields(JSONObject json) throws JSONException {
        json.put(keys[0], timestamp);
        json.put(keys[1], rule == null ? null : rule.toJson());
    }
}
