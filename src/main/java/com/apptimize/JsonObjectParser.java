package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JsonParser producing a JSONObject, for object-valued persisted settings.
 */
final class JsonObjectParser implements JsonParser<JSONObject> {
    /**
     * Throws JSONException unless the text is one JSON object.
     */
    @Override
    public JSONObject parse(final String json) throws JSONException {
        return new JSONObject(json);
    }
}
