/*
 * An operand that looks up its named device attribute in the client state, always asks for version
 * comparison, and writes only its name under a single key.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Operand naming a device attribute whose strings are compared as versions.
 */
class VersionOperand extends RuleOperand {
    private static final String[] keys = {""};

    VersionOperand(String name) {
        super(name);
    }

    @Override
    void writeJson(JSONObject json) throws JSONException {
        json.put(keys[0], getName());
    }

    @Override
    boolean comparesAsVersions(ClientState state) {
        return true;
    }

    @Override
    Object resolve(ClientState state) {
        return state.getDeviceAttributes().get(getName());
    }
}
