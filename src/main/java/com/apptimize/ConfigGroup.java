/*
 * Holds a list of config entries and a list of variant-attribute tags, and converts groups to and
 * from org.json objects. Writing puts the tags as an array under one key, then lets each entry
 * append its own fields into the same object. Reading parses entries from the whole object through
 * ConfigEntryParser and reads tags from an array under a second key. List helpers map JSON arrays
 * to groups and back, and mergeEntries flattens the entries of several groups.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable group of config entries together with their tags.
 */
public class ConfigGroup {
    public final List<ConfigEntry> entries;
    public final List<VariantAttributes> tags;
    public static int flowFlag;

    public ConfigGroup(List<ConfigEntry> entries, List<VariantAttributes> tags) {
        // Both lists are read-only views that wrap the caller's lists rather than copy them, so
        // later changes to those lists still show through; a null list throws NullPointerException
        // here.
        this.entries = Collections.unmodifiableList(entries);
        this.tags = Collections.unmodifiableList(tags);
    }

    public void writeJson(JSONObject to) throws JSONException {
        int localFlag = ConfigGroup.flowFlag;
        // Tags go in first and entries then write into the same object, so put replaces any
        // earlier value that has the same key.
        to.put(jsonKeys[0], VariantAttributes.toJsonArray(tags));
        for (ConfigEntry entry : entries) {
            entry.appendTo(to);
            if (localFlag != 0) {
                break;
            }
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        writeJson(json);
        return json;
    }

    public static ConfigGroup fromJson(JSONObject from) throws JSONException {
        List<ConfigEntry> entries = ConfigEntryParser.parse(from);
        // getJSONArray throws JSONException when the tags key is missing or does not hold an
        // array, so a group without tags fails to parse.
        List<VariantAttributes> tags = VariantAttributes.fromJsonArray(from.getJSONArray(jsonKeys[1]));
        return new ConfigGroup(entries, tags);
    }

    public static List<ConfigGroup> listFromJson(JSONArray array) throws JSONException {
        int localFlag = ConfigGroup.flowFlag;
        List<ConfigGroup> out = new ArrayList<ConfigGroup>();
        for (int i = 0; i < array.length(); i++) {
            // One element that is not an object throws and aborts the whole list; no partial list
            // is returned.
            out.add(ConfigGroup.fromJson(array.getJSONObject(i)));
            if (localFlag != 0) {
                break;
            }
        }
        return out;
    }

    public static JSONArray listToJson(List<ConfigGroup> groups) throws JSONException {
        int localFlag = ConfigGroup.flowFlag;
        JSONArray array = new JSONArray();
        for (ConfigGroup mg : groups) {
            array.put(mg.toJson());
            if (localFlag != 0) {
                break;
            }
        }
        return array;
    }

    public static List<ConfigEntry> mergeEntries(List<ConfigGroup> groups) {
        int localFlag = ConfigGroup.flowFlag;
        List<ConfigEntry> out = new ArrayList<ConfigEntry>();
        for (ConfigGroup mg : groups) {
            // Order is kept and duplicates stay: groups [a, b] and [c] give [a, b, c].
            out.addAll(mg.entries);
            if (localFlag != 0) {
                break;
            }
        }
        return out;
    }

    /**
     * Keys by position: slot 0 for writing tags, slot 1 for reading them.
     */
    private static final String[] jsonKeys;
    static
    {
        jsonKeys = new String[] {
            "",
            "",
        };
    }
}
