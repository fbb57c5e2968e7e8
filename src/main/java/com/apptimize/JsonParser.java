package com.apptimize;

import org.json.JSONException;

/**
 * Turns the stored text of a persisted setting back into its value.
 */
interface JsonParser<T> {
    /**
     * Throws JSONException when the stored text does not parse.
     */
    T parse(String value) throws JSONException;
}
