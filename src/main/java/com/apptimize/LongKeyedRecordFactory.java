package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A record of a timestamp and the time span it belongs to.
 */
class LongKeyedRecordFactory extends RecordFactory {
    private final long timestamp;
    private final TimeSpan rule;

    LongKeyedRecordFactory(LongKeyedBuilder<?> builder) {
        super(builder);
        this.timestamp = builder.getTimestamp();
        this.rule = builder.getRule();
    }

    /**
     * Field order is the read order: timestamp first, then the span's JSON, or null when there is
     * no span.
     */
    @Override
    void writeFields(JSONArray fields) throws JSONException {
        fields.put(timestamp);
        fields.put(rule == null ? null : rule.toJson());
    }
}
