package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The targeting rules of a config node: who may get it. Read from and written into the JSON object of its node.
 */
final class TargetingRules {
    /** No rules: what overrides and forced values carry. */
    static final TargetingRules OVERRIDE = new TargetingRules(Collections.<TargetingRule>emptyList());

    private static final String[] keys = {"", ""};

    private final List<TargetingRule> rules;

    TargetingRules(List<TargetingRule> rules) {
        // Copied and wrapped, so later changes to the caller's list do not show and getRules
        // cannot be modified.
        this.rules = Collections.unmodifiableList(new ArrayList<TargetingRule>(rules));
    }

    static TargetingRules fromJson(JSONObject json, ConfigContext context) throws JSONException {
        List<TargetingRule> rules = new ArrayList<TargetingRule>();
        // A node without the rules array has no rules; an element that is not an object throws
        // JSONException.
        JSONArray array = json.optJSONArray(keys[0]);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                rules.add(TargetingRule.fromJson(array.getJSONObject(i), context));
            }
        }
        return new TargetingRules(rules);
    }

    /** Puts the rules into the JSON object of the node, if there are any. */
    void writeTo(JSONObject json) throws JSONException {
        // An empty set writes nothing, which leaves the node's JSON without the key.
        if (!rules.isEmpty()) {
            json.put(keys[1], TargetingRule.listToJson(rules));
        }
    }

    /**
     * The list is unmodifiable; adding to it throws UnsupportedOperationException.
     */
    List<TargetingRule> getRules() {
        return rules;
    }
}
