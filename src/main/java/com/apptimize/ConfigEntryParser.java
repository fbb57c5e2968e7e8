/*
 * Turns the JSON array under one key of a group object into ConfigEntry records, one per element,
 * in array order.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the config entries of a group's JSON object, as their records appended them.
 */
final class ConfigEntryParser {
    private static final String[] keys = {""};

    private ConfigEntryParser() {
    }

    static List<ConfigEntry> parse(JSONObject from) throws JSONException {
        List<ConfigEntry> entries = new ArrayList<ConfigEntry>();
        // optJSONArray returns null when the key is missing or not an array, and the result is
        // then an empty list.
        JSONArray array = from.optJSONArray(keys[0]);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // An element that is not an object throws JSONException and fails the whole parse.
                JSONObject json = array.getJSONObject(i);
                // Elements that hasArrayField accepts become JsonArrayRecord, and all others
                // become KeyValueRecord.
                entries.add(JsonArrayRecord.hasArrayField(json) ? new JsonArrayRecord(json) : new KeyValueRecord(json));
            }
        }
        return entries;
    }
}
