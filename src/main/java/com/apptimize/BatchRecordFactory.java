package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The record of a batch of events received from the server: its first and last sequence and the server time.
 */
class BatchRecordFactory extends RecordFactory {
    private static final String[] keys = {"", "", ""};

    private final long minValue;
    private final long maxValue;
    private final long step;

    BatchRecordFactory(TimedRangeBuilder<?> builder) {
        super(builder);
        this.minValue = builder.getMinValue();
        this.maxValue = builder.getMaxValue();
        this.step = builder.getStep();
    }

    static TimedRangeBuilder create() {
        return new DefaultTimedRangeBuilder(RecordType.BATCH);
    }

    @Override
    void writeFields(JSONObject json) throws JSONException {
        json.put(keys[0], minValue);
        json.put(keys[1], maxValue);
        json.put(keys[2], step);
    }
}
