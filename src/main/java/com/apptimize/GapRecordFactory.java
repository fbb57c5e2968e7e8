package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The record of a gap in the stored events, from its start to its end time.
 */
class GapRecordFactory extends RecordFactory {
    private final long minDelay;
    private final long maxDelay;

    GapRecordFactory(TimedBuilder<?> builder) {
        super(builder);
        this.minDelay = builder.getMinDelay();
        this.maxDelay = builder.getMaxDelay();
    }

    static TimedBuilder create() {
        return new DefaultTimedBuilder(RecordType.GAP);
    }

    @Override
    void writeFields(JSONArray fields) throws JSONException {
        fields.put(minDelay);
        fields.put(maxDelay);
    }
}
