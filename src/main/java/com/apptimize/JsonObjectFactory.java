/*
 * Returns a new EmptyJsonObject on each call, typed as JSONObject.
 */
package com.apptimize;

import org.json.JSONObject;

class JsonObjectFactory {
    public static JSONObject create() {
        return new EmptyJsonObject();
    }
}
