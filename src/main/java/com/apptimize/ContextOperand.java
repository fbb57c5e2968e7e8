/*
 * Operand that writes one JSON entry holding its name, and resolves by keeping only the client
 * state's attribute sets that contain that name as a key.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Operand naming an attribute of the client's attribute sets: resolves to the sets that have it.
 */
class ContextOperand extends RuleOperand {
    private static final String[] keys = {""};

    private final ConfigContext context;

    ContextOperand(String name, ConfigContext context) {
        super(name);
        this.context = context;
    }

    @Override
    void writeJson(JSONObject json) throws JSONException {
        json.put(keys[0], getName());
    }

    @Override
    Object resolve(ClientState state) {
        // Matching sets keep their iteration order. If no set has the key, the result is an empty
        // list, not null.
        List<Map<String, Object>> sets = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> set : state.getAttributeSets()) {
            if (set.containsKey(getName())) {
                sets.add(set);
            }
        }
        return sets;
    }
}
