/*
 * Holds a JSON object; fromJson and toJson copy it by serialising and re-parsing, so changes to a
 * returned object do not reach the held one.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A remote configuration kept as its JSON form, persisted through RemoteConfigSlot.
 */
class RemoteConfig {
    private final JSONObject json;

    RemoteConfig(JSONObject json) {
        this.json = json;
    }

    static RemoteConfig fromJson(JSONObject json) {
        // A null input yields an empty object rather than null.
        return new RemoteConfig(json == null ? new JSONObject() : copy(json));
    }

    JSONObject toJson() {
        return copy(json);
    }

    private static JSONObject copy(JSONObject json) {
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
