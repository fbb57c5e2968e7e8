package com.apptimize;

import org.json.JSONObject;

/**
 * A config entry that changes one named view property to a value.
 */
abstract class BaseRecord extends ConfigEntry {
    /**
     * Passes the raw entry JSON to ConfigEntry unchanged.
     */
    protected BaseRecord(JSONObject json) {
        super(json);
    }

    /** The name of the property (binding) to change. */
    public abstract String getName();

    /** The value to give the property. */
    public abstract Object getValue();
}
