package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The record of a gap in the stored events, from its start to its end time.
 */
class GapRecordFactory extends RecordFactory {
    private static final String[] keys = {"", ""};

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
    void writeFields(JSONObject json) throws JSONException {
        json.put(keys[0], minDelay);
        json.put(keys[1], maxDelay);
    }
}
