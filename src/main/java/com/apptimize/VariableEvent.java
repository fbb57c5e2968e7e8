package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The dashboard's entry for a registered dynamic variable: name, type and default value.
 */
class VariableEvent extends JSONObject {
    VariableEvent(EventReportingClient client, ApptimizeVar<?> variable, String type, Object defaultValue)
            throws JSONException {
        put("", VarInspector.getName(variable));
        put("", type);
        // wrap turns a null default into JSONObject.NULL, so the key is still written.
        put("", JSONObject.wrap(defaultValue));
    }
}
