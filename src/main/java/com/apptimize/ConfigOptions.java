package com.apptimize;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's SDK parameters: time window, count limits, included and excluded tags and names, and attributes.
 */
class ConfigOptions implements java.io.Serializable {
    /** The parameters in force before any config sets them. */
    static final ConfigOptions DEFAULT = new ConfigOptions(0L, Long.MAX_VALUE, Long.MAX_VALUE, 0L,
            Collections.<String>emptyList(), Collections.<String>emptyList(),
            Collections.<String>emptyList(), Collections.<String>emptyList(),
            Collections.<String, String>emptyMap());
    /** The values a reset merges in: every parameter back to its default. */
    static final ConfigOptions RESET = DEFAULT;

    /**
     * Boxed Longs, so a value can be null; the defaults (start 0, end and maxCount Long.MAX_VALUE,
     * minCount 0) set no limit.
     */
    final Long startTime;
    final Long endTime;
    final Long maxCount;
    final Long minCount;
    final List<String> includedTags;
    final List<String> excludedTags;
    final List<String> includedNames;
    final List<String> excludedNames;
    final Map<String, String> attributes;

    /**
     * The lists and the map are kept as passed, not copied, so a later change by the caller shows
     * up here.
     */
    ConfigOptions(Long startTime, Long endTime, Long maxCount, Long minCount, List<String> includedTags,
                  List<String> excludedTags, List<String> includedNames, List<String> excludedNames,
                  Map<String, String> attributes) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.maxCount = maxCount;
        this.minCount = minCount;
        this.includedTags = includedTags;
        this.excludedTags = excludedTags;
        this.includedNames = includedNames;
        this.excludedNames = excludedNames;
        this.attributes = attributes;
    }

    /** Writes the parameters, each in its place (an unset one as null). */
    JSONObject toJson() throws JSONException {
        // Null lists and a null map are written as null, not as empty arrays, so unset and empty
        // stay apart.
        return JsonFields.write(startTime, endTime, maxCount, minCount, toArray(includedTags), toArray(excludedTags),
                toArray(includedNames), toArray(excludedNames), attributes == null ? null : new JSONObject(attributes));
    }

    private static JSONArray toArray(List<String> list) {
        return list == null ? null : new JSONArray(list);
    }
}
