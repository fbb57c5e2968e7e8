/*
 * Parses a string into a JSONArray; malformed input raises JSONException.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

final class JsonArrayParser implements JsonParser<JSONArray> {
    @Override
    public JSONArray parse(final String json) throws JSONException {
        return new JSONArray(json);
    }
}
