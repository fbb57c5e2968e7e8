package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The record stored once when the queue of records runs over its quota, with the count then pending.
 */
class QuotaRecordFactory extends RecordFactory {
    private static final String[] keys = {""};

    private final int count;

    QuotaRecordFactory(IntKeyedBuilder<?> builder) {
        super(builder);
        this.count = builder.getCount();
    }

    static IntKeyedBuilder create() {
        return new DefaultIntKeyedBuilder(RecordType.QUOTA);
    }

    @Override
    void writeFields(JSONObject json) throws JSONException {
        json.put(keys[0], count);
    }
}
