/*
 * Packs a model object's fields into one JSON array inside a JSON object and reads them back by
 * index, so each field is found by its position.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes and reads the fields of a model object as one JSON array held under the blank key, so that each
 * field keeps its place.
 */
final class JsonFields {
    private static final String KEY = "";

    private JsonFields() {
    }

    static JSONObject write(Object... fields) throws JSONException {
        JSONArray array = new JSONArray();
        for (Object field : fields) {
            // A null field becomes JSONObject.NULL, so it still takes its index and later fields
            // keep their places.
            array.put(field == null ? JSONObject.NULL : field);
        }
        JSONObject json = new JSONObject();
        json.put(KEY, array);
        return json;
    }

    static JSONArray read(JSONObject json) throws JSONException {
        // Throws JSONException when the key is missing or holds no array.
        return json.getJSONArray(KEY);
    }

    static Long optLong(JSONArray fields, int index) throws JSONException {
        // isNull is also true for an index past the array's end, so the optional readers return
        // null there instead of throwing.
        return fields.isNull(index) ? null : Long.valueOf(fields.getLong(index));
    }

    static String optString(JSONArray fields, int index) throws JSONException {
        return fields.isNull(index) ? null : fields.getString(index);
    }

    static JSONObject optObject(JSONArray fields, int index) throws JSONException {
        return fields.isNull(index) ? null : fields.getJSONObject(index);
    }

    static JSONArray optArray(JSONArray fields, int index) throws JSONException {
        return fields.isNull(index) ? null : fields.getJSONArray(index);
    }
}
