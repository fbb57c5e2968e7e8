package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The record of the session id that a new one replaced.
 */
class SessionIdRecordFactory extends RecordFactory {
    private final String label;

    SessionIdRecordFactory(TaggedBuilder<?> builder) {
        super(builder);
        // Read once from the builder at construction.
        this.label = builder.getLabel();
    }

    static TaggedBuilder create() {
        return new DefaultTaggedBuilder(RecordType.SESSION_ID);
    }

    @Override
    void writeFields(JSONArray fields) throws JSONException {
        // The builder's label is this record's one field.
        fields.put(label);
    }
}
