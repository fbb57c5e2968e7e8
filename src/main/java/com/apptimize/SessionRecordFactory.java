package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A record with a name: the new session id of a session record, or the name of an event record.
 */
class SessionRecordFactory extends RecordFactory {
    private final String name;

    SessionRecordFactory(StringKeyedBuilder<?> builder) {
        super(builder);
        this.name = builder.getName();
    }

    /**
     * Builders from here tag their records as SESSION.
     */
    static StringKeyedBuilder create() {
        return new DefaultStringKeyedBuilder(RecordType.SESSION);
    }

    @Override
    void writeFields(JSONArray fields) throws JSONException {
        // The name taken from the builder is this record's one field.
        fields.put(name);
    }
}
