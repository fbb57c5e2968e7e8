package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a targeting rule looks at: names a value of the client state, which the rule compares with its own.
 */
abstract class RuleOperand {
    private final String name;

    protected RuleOperand(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }

    /** Writes the operand into the rule's JSON object. */
    abstract void writeJson(JSONObject json) throws JSONException;

    /** Whether strings are compared as versions (true) or as plain text (false). */
    boolean comparesAsVersions(ClientState state) {
        // Plain text by default; an operand whose values are versions overrides this.
        return false;
    }

    /** The value the operand names in the given state, or null if there is none. */
    abstract Object resolve(ClientState state);

    /** Called when {@link #resolve} found no value. */
    void handleNullValue() {
        // Only logs at debug level; nothing about the missing value is decided here.
        ApptimizeLog.debug(TargetingRule.TAG, getClass().getSimpleName() + " " + name);
    }
}
