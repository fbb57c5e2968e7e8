package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The record stored once when the queue of records runs over its quota, with the count then pending.
 */
class QuotaRecordFactory extends RecordFactory {
    private final int count;

    QuotaRecordFactory(IntKeyedBuilder<?> builder) {
        super(builder);
        // The count is taken when the record is made; later changes to the builder are not seen.
        this.count = builder.getCount();
    }

    static IntKeyedBuilder create() {
        return new DefaultIntKeyedBuilder(RecordType.QUOTA);
    }

    @Override
    void writeFields(JSONArray fields) throws JSONException {
        // It comes after the eight common fields, at index 8.
        fields.put(count);
    }
}
