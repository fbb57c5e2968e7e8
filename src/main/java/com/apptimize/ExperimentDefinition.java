/*
 * Holds a stored definition that pairs a variant with its own settings map. fromJson and toJson
 * use the same two positions, with the variant first and the settings second.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stored experiment definition: the variant it puts the user in, with the definition's own settings.
 */
class ExperimentDefinition {
    final Variant variant;
    final Map<String, Object> settings;

    ExperimentDefinition(Variant variant, Map<String, Object> settings) {
        this.variant = variant;
        // The settings are copied into a read-only map, so later changes to the caller's map do
        // not affect the definition.
        this.settings = Collections.unmodifiableMap(new HashMap<String, Object>(settings));
    }

    static ExperimentDefinition fromJson(JSONObject json, ConfigContext context) throws JSONException, ApiException {
        JSONArray fields = JsonFields.read(json);
        return new ExperimentDefinition(Variant.fromJson(fields.getJSONObject(0), context),
                JsonUtils.toStringMap(fields.getJSONObject(1)));
    }

    JSONObject toJson() throws JSONException {
        return JsonFields.write(variant.toJson(), JsonUtils.toJsonObject(settings));
    }
}
