package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The record of a batch of events received from the server: its first and last sequence and the server time.
 */
class BatchRecordFactory extends RecordFactory {
    private final long minValue;
    private final long maxValue;
    private final long step;

    BatchRecordFactory(TimedRangeBuilder<?> builder) {
        super(builder);
        // Copied at construction, so later changes to the builder do not affect this record.
        this.minValue = builder.getMinValue();
        this.maxValue = builder.getMaxValue();
        this.step = builder.getStep();
    }

    static TimedRangeBuilder create() {
        return new DefaultTimedRangeBuilder(RecordType.BATCH);
    }

    @Override
    void writeFields(JSONArray fields) throws JSONException {
        // The fields are written by position, so this order fixes the record layout: min, max,
        // step.
        fields.put(minValue);
        fields.put(maxValue);
        fields.put(step);
    }
}
