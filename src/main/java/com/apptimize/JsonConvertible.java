package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A value that can write itself as a JSON object.
 */
abstract class JsonConvertible {
    /**
     * Implementations may throw JSONException while building the object, and callers must handle
     * it.
     */
    public abstract JSONObject toJson() throws JSONException;
}
