/*
 * Holds a JSONObject and returns that same reference from toJson, uncopied.
 */
package com.apptimize;

import org.json.JSONObject;

class JsonPayload extends JsonConvertible {
    private JSONObject json;

    private JsonPayload(final JSONObject json) {
        this.json = json;
    }

    @Override
    public JSONObject toJson() {

        return json;
    }
}
