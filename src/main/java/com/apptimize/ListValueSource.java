/*
 * Holds the groups of visual-change rules that an override value carries, and writes them as a
 * JSON array of arrays, one per group, which fromJson reads back.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Groups of visual changes given by an override or a version-3 config entry.
 */
class ListValueSource extends OverrideValue {
    static final int KIND = 4;

    private final List<RuleGroup> values;

    ListValueSource(long id, List<RuleGroup> values) {
        super(id);
        // The list is copied and wrapped read-only, so later changes to the caller's list do not
        // show here and getValues cannot change it.
        this.values = Collections.unmodifiableList(new ArrayList<RuleGroup>(values));
    }

    List<RuleGroup> getValues() {
        return values;
    }

    @Override
    int getKind() {
        return KIND;
    }

    @Override
    Object valueToJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (RuleGroup group : values) {
            array.put(ConfigGroup.listToJson(group.rules.items));
        }
        return array;
    }

    static ListValueSource fromJson(long id, JSONArray array) throws JSONException {
        List<RuleGroup> values = new ArrayList<RuleGroup>();
        for (int i = 0; i < array.length(); i++) {
            // Each element must itself be an array, or getJSONArray throws JSONException; an empty
            // array gives an empty list.
            values.add(new RuleGroup(ConfigGroup.listFromJson(array.getJSONArray(i))));
        }
        return new ListValueSource(id, values);
    }
}
