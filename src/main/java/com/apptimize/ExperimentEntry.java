/*
 * Holds one variable of a version-3 config: its name, which is required at position 0, and an
 * optional value source at position 1.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An entry of a version-3 config: a variable name and the value source that sets it.
 */
class ExperimentEntry {
    private final String name;
    private final OverrideValue source;

    ExperimentEntry(String name, OverrideValue source) {
        this.name = name;
        this.source = source;
    }

    static ExperimentEntry fromJson(JSONObject json) throws JSONException {
        JSONArray fields = JsonFields.read(json);
        JSONObject jsonSource = JsonFields.optObject(fields, 1);
        // A missing source object leaves the source null, and toJson then writes null for it.
        // Callers such as getActions must allow for a null source.
        return new ExperimentEntry(fields.getString(0), jsonSource == null ? null : OverrideValue.fromJson(jsonSource));
    }

    JSONObject toJson() throws JSONException {
        return JsonFields.write(name, source == null ? null : source.toJson());
    }

    String getName() {
        return name;
    }

    OverrideValue getSource() {
        return source;
    }
}
