package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The record of a new session id.
 */
class SessionRecordFactory extends RecordFactory {
    private static final String[] keys = {""};

    private final String name;

    SessionRecordFactory(StringKeyedBuilder<?> builder) {
        super(builder);
        this.name = builder.getName();
    }

    static StringKeyedBuilder create() {
        return new DefaultStringKeyedBuilder(RecordType.SESSION);
    }

    @Override
    void writeFields(JSONObject json) throws JSONException {
        json.put(keys[0], name);
    }
}
