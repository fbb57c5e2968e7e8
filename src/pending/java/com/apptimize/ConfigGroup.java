package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Immutable group of config entries together with their tags.
 */
public class ConfigGroup {
    public final List<ConfigEntry> entries;
    public final List<ConfigTag> tags;
    public static int flowFlag;

    public ConfigGroup(List<ConfigEntry> entries, List<ConfigTag> tags) {
        this.entries = Collections.unmodifiableList(entries);
        this.tags = Collections.unmodifiableList(tags);
    }

    public void writeJson(JSONObject to) {
        int localFlag = ConfigGroup.flowFlag;
        to.put(jsonKeys[0], ConfigTag.toJsonArray(tags));
        for (ConfigEntry entry : entries) {
            entry.appendTo(to);
            if (localFlag != 0) {
                break;
            }
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        writeJson(json);
        return json;
    }

    public static ConfigGroup fromJson(JSONObject from) {
        List<ConfigEntry> entries = ConfigEntryParser.parse(from);
        List<ConfigTag> tags = ConfigTag.fromJsonArray(from.getJSONArray(jsonKeys[1]));
        return new ConfigGroup(entries, tags);
    }

    public static List<ConfigGroup> listFromJson(JSONArray array) {
        int localFlag = ConfigGroup.flowFlag;
        List<ConfigGroup> out = new ArrayList<ConfigGroup>();
        for (int i = 0; i < array.length(); i++) {
            out.add(ConfigGroup.fromJson(array.getJSONObject(i)));
            if (localFlag != 0) {
                break;
            }
        }
        return out;
    }

    public static JSONArray listToJson(List<ConfigGroup> groups) {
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
            out.addAll(mg.entries);
            if (localFlag != 0) {
                break;
            }
        }
        return out;
    }

    private static final String[] jsonKeys;
    static
    {
        jsonKeys = new String[] {
            "",
            "",
        };
    }
}
