package com.apptimize;

import org.json.JSONArray;

final class JsonArrayParser implements JsonParser<JSONArray> {
    @Override
    public JSONArray parse(final String json) {
        return new JSONArray(json);
    }
}
