/*
 * Rebuilds an SDK-parameters config node from a positional JSON field array and writes it back in
 * the same layout. Positions 0 to 3 hold longs, 4 to 7 hold string lists, and 8 holds a
 * string-to-string map. fromJson and toJson must agree on this order. The node is a leaf in the
 * visitor walk: accept hands it to the visitor, and it has no children.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A config node that carries SDK parameters for the client.
 */
class SdkParametersNode implements ConfigNode {
    private final ConfigOptions parameters;

    SdkParametersNode(ConfigOptions parameters) {
        this.parameters = parameters;
    }

    static SdkParametersNode fromJson(JSONObject json, ConfigContext context) throws JSONException {
        JSONArray fields = JsonFields.read(json);
        Map<String, String> attributes = null;
        // When field 8 is absent, attributes stays null rather than an empty map, so toJson writes
        // null back at that position.
        JSONObject jsonAttributes = JsonFields.optObject(fields, 8);
        if (jsonAttributes != null) {
            attributes = new HashMap<String, String>();
            for (Iterator<String> it = jsonAttributes.keys(); it.hasNext(); ) {
                String key = it.next();
                attributes.put(key, jsonAttributes.getString(key));
            }
        }
        // Indexes 0 to 8 line up with toJson's order: startTime, endTime, maxCount, minCount,
        // includedTags, excludedTags, includedNames, excludedNames, attributes.
        return new SdkParametersNode(new ConfigOptions(JsonFields.optLong(fields, 0), JsonFields.optLong(fields, 1),
                JsonFields.optLong(fields, 2), JsonFields.optLong(fields, 3), readList(fields, 4),
                readList(fields, 5), readList(fields, 6), readList(fields, 7), attributes));
    }

    /**
     * Returns null when the array is absent, keeping "absent" distinct from an empty array, which
     * gives an empty list.
     */
    private static List<String> readList(JSONArray fields, int index) throws JSONException {
        JSONArray array = JsonFields.optArray(fields, index);
        if (array == null) {
            return null;
        }
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    /**
     * Mirrors readList: a null list is written as null, not as an empty array.
     */
    private static JSONArray writeList(List<String> list) {
        return list == null ? null : new JSONArray(list);
    }

    JSONObject toJson() throws JSONException {
        ConfigOptions p = parameters;
        return JsonFields.write(p.startTime, p.endTime, p.maxCount, p.minCount, writeList(p.includedTags),
                writeList(p.excludedTags), writeList(p.includedNames), writeList(p.excludedNames),
                p.attributes == null ? null : new JSONObject(p.attributes));
    }

    ConfigOptions getParameters() {
        return parameters;
    }

    @Override
    public boolean accept(NodeVisitor target) {
        // Returns whatever the visitor's visit returns.
        return target.visit(this);
    }

    @Override
    public List<ConfigNode> getChildren() {
        // With an empty child list, SecondarySource pushes nothing to walk, so the pipeline stops
        // at this node.
        return Collections.emptyList();
    }
}
