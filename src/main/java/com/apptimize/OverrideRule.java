package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A forced value for a named variable: the value source (which carries the experiment id) and the settings of
 * the definition it becomes.
 */
class OverrideRule {
    final String name;
    final OverrideValue source;
    final Map<String, Object> settings;

    OverrideRule(String name, OverrideValue source, Map<String, Object> settings) {
        this.name = name;
        this.source = source;
        // The settings are copied and made read-only, so later changes to the caller's map do not
        // show; null settings throw.
        this.settings = Collections.unmodifiableMap(new HashMap<String, Object>(settings));
    }

    static OverrideRule fromJson(JSONObject json) throws JSONException {
        JSONArray fields = JsonFields.read(json);
        // Field order is 0 name, 1 value source, 2 settings, and it must match the order toJson
        // writes.
        return new OverrideRule(fields.getString(0), OverrideValue.fromJson(fields.getJSONObject(1)),
                JsonUtils.toStringMap(fields.getJSONObject(2)));
    }

    JSONObject toJson() throws JSONException {
        return JsonFields.write(name, source.toJson(), JsonUtils.toJsonObject(settings));
    }
}
