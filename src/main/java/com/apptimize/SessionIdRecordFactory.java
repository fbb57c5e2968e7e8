package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The record of the session id that a new one replaced.
 */
class SessionIdRecordFactory extends RecordFactory {
    private static final String[] keys = {""};

    private final String label;

    SessionIdRecordFactory(TaggedBuilder<?> builder) {
        super(builder);
        this.label = builder.getLabel();
    }

    static TaggedBuilder create() {
        return new DefaultTaggedBuilder(RecordType.SESSION_ID);
    }

    @Override
    void writeFields(JSONObject json) throws JSONException {
        json.put(keys[0], label);
    }
}
