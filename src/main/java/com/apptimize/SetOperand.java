package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Operand naming a string set (group) of the client state.
 */
class SetOperand extends RuleOperand {
    private static final String[] keys = {""};

    SetOperand(String name) {
        super(name);
    }

    @Override
    void writeJson(JSONObject json) throws JSONException {
        json.put(keys[0], getName());
    }

    @Override
    Object resolve(ClientState state) {
        // Resolved afresh from the state at each call, by this operand's name.
        return state.getGroups().get(getName());
    }
}
