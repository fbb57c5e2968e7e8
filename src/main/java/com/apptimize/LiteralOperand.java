package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Operand naming a user attribute, compared as plain text or number.
 */
class LiteralOperand extends RuleOperand {
    private static final String[] keys = {""};

    LiteralOperand(String name) {
        super(name);
    }

    @Override
    void writeJson(JSONObject json) throws JSONException {
        json.put(keys[0], getName());
    }

    /**
     * Null when the user has no attribute of that name.
     */
    @Override
    Object resolve(ClientState state) {
        return state.getUserAttributes().get(getName());
    }
}
