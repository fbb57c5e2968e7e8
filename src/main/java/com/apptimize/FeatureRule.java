/*
 * Boolean feature rule that is a leaf ConfigNode: it holds a key, ordered TargetingRule conditions
 * and three booleans picked by resolve. fromJson and toJson move it to and from JSON using names
 * from the keys table. evaluate first honours a sticky decision for the key when resolve maps that
 * decision to true; otherwise it checks the conditions in order, passing back the first null or
 * false result, and returns true if none stops it.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeatureRule
implements ConfigNode {
    private String key;
    private List<TargetingRule> conditions;
    private boolean trueValue;
    private boolean falseValue;
    private boolean defaultValue;
    /**
     * Eleven JSON key names: fromJson reads indexes 6, 9, 5, 8 and 7, toJson writes indexes 1, 4,
     * 2, 3 and 0, and index 10 supplies the fallback rule key.
     */
    private static final String[] keys;

    private FeatureRule(String key, List<TargetingRule> conditions, boolean trueValue, boolean falseValue, boolean defaultValue) {
        this.key = key;
        // Copying before wrapping means later changes to the caller's list cannot alter this
        // rule's conditions.
        this.conditions = Collections.unmodifiableList(new ArrayList<TargetingRule>(conditions));
        this.trueValue = trueValue;
        this.falseValue = falseValue;
        this.defaultValue = defaultValue;
    }

    public static FeatureRule fromJson(JSONObject json, ConfigContext context) throws JSONException {
        String key = json.optString(keys[6]);
        // optString gives an empty string for a missing entry, so both a missing and an empty key
        // fall back to keys[10].
        if (key == null || key.equals("")) {
            key = keys[10];
        }
        ArrayList<TargetingRule> conditions = new ArrayList<TargetingRule>();
        JSONArray conds = json.optJSONArray(keys[9]);
        // A missing conditions array leaves the list empty, and evaluate then returns true unless
        // a sticky decision applies.
        int len = conds != null ? conds.length() : 0;
        int x = 0;
        for (;x < len; ++x) {
            conditions.add(TargetingRule.fromJson(conds.getJSONObject(x), context));
            // When VariantSetting.breakAfterFirst is set, only the first condition is parsed.
            if (!VariantSetting.breakAfterFirst) continue;
            break;
        }
        // Any missing boolean entry defaults to false.
        boolean trueValue = json.optBoolean(keys[5], false);
        boolean falseValue = json.optBoolean(keys[8], false);
        boolean defaultValue = json.optBoolean(keys[7], false);
        return new FeatureRule(key, conditions, trueValue, falseValue, defaultValue);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(keys[1], this.key);
        json.put(keys[4], TargetingRule.listToJson(this.conditions));
        json.put(keys[2], this.trueValue);
        json.put(keys[3], this.falseValue);
        json.put(keys[0], this.defaultValue);
        return json;
    }

    /**
     * null gives defaultValue, TRUE gives trueValue and FALSE gives falseValue; with trueValue
     * false, a sticky true never satisfies evaluate's first check.
     */
    public boolean resolve(Boolean newValue) {
        if (newValue == null) {
            return this.defaultValue;
        }
        return newValue != false ? this.trueValue : this.falseValue;
    }

    public Boolean evaluate(ClientState state, Map<String, Boolean> stickyDecisions) {
        // The sticky value is returned only if resolve maps it to true; for example a sticky false
        // with falseValue true returns false here, and a key mapped to null returns null when
        // defaultValue is true.
        if (stickyDecisions.containsKey(this.key) && this.resolve(stickyDecisions.get(this.key))) {
            return stickyDecisions.get(this.key);
        }
        for (TargetingRule c : this.conditions) {
            Boolean e = c.evaluate(state);
            // The first condition that yields null or false ends the loop, and its result is
            // returned as is.
            if (e == null || !e.booleanValue()) {
                return e;
            }
            if (!VariantSetting.breakAfterFirst) continue;
            break;
        }
        // Reached when every condition yields true or there are none.
        return true;
    }

    public String getKey() {
        return this.key;
    }

    public List<TargetingRule> getConditions() {
        return Collections.unmodifiableList(this.conditions);
    }

    @Override
    public boolean accept(NodeVisitor handler) {
        return handler.visit(this);
    }

    @Override
    public List<ConfigNode> getChildren() {
        // A feature rule is a leaf, so a visitor walking the tree never descends below it.
        return Collections.emptyList();
    }


    static {
        // Strings are stored XOR-masked with a five-value repeating key.
        String[] decoded = new String[11];
        decoded[0] = "";
        decoded[1] = "";
        decoded[2] = "";
        decoded[3] = "";
        decoded[4] = "";
        decoded[5] = "";
        decoded[6] = "";
        decoded[7] = "";
        decoded[8] = "";
        decoded[9] = "";
        decoded[10] = "";
        for (int index = 0; index < decoded.length; ++index) {
            char[] chars = decoded[index].toCharArray();
            // Unmasking key for this class: position 3 gives 3 % 5 = 3, so mask 88.
            for (int position = 0; position < chars.length; ++position) {
                int mask;
                switch (position % 5) {
                    case 0: {
                        mask = 55;
                        break;
                    }
                    case 1: {
                        mask = 63;
                        break;
                    }
                    case 2: {
                        mask = 34;
                        break;
                    }
                    case 3: {
                        mask = 88;
                        break;
                    }
                    default: {
                        mask = 12;
                    }
                }
                chars[position] = (char)(chars[position] ^ mask);
            }
            decoded[index] = new String(chars).intern();
        }
        keys = decoded;
    }
}
