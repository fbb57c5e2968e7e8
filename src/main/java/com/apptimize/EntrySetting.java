/*
 * A variant setting that carries one ConfigGroup of visual changes, with the targeting and
 * visibility rules it inherits from VariantSetting, and writes all of them out as one positional
 * JSON record.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A group of visual changes (config entries with their tags) set by a variant.
 */
class EntrySetting extends VariantSetting {
    static final int KIND = 5;

    private final ConfigGroup group;

    EntrySetting(ConfigGroup group, TargetingRules targeting, VisibilityRules visibility) {
        super(targeting, visibility);
        this.group = group;
    }

    ConfigGroup getGroup() {
        return group;
    }

    @Override
    JSONObject toJson() throws JSONException {
        JSONObject targetingJson = new JSONObject();
        getTargeting().writeTo(targetingJson);
        JSONObject visibilityJson = new JSONObject();
        getVisibility().writeTo(visibilityJson);
        // KIND is written first to tag the record with this setting's kind; the targeting and
        // visibility rules each write into a fresh object before being placed.
        return JsonFields.write(KIND, group.toJson(), targetingJson, visibilityJson);
    }
}
