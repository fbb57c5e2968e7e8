package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A group of visual changes (config entries with their tags) set by a variant.
 */
class EntrySetting extends BuildFlags {
    static final int KIND = 5;

    private final ConfigGroup group;

    EntrySetting(ConfigGroup group, TargetingRule2 targeting, SettingsBlock visibility) {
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
        return JsonFields.write(KIND, group.toJson(), targetingJson, visibilityJson);
    }
}
