package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Operand naming a URL key: the string set fetched from the URL that the SDK parameters map the key to.
 */
class KeyOperand extends RuleOperand {
    private static final String[] keys = {""};

    KeyOperand(String key) {
        super(key);
    }

    String getKey() {
        return getName();
    }

    /**
     * Only the key is written; the URL is built again on each resolve.
     */
    @Override
    void writeJson(JSONObject json) throws JSONException {
        json.put(keys[0], getName());
    }

    /**
     * Null when the parameters hold no template for the key or no URL can be built from it.
     */
    @Override
    Object resolve(ClientState state) {
        String template = state.getConfiguration().attributes.get(getName());
        if (template == null) {
            return null;
        }
        String url = TargetingRule.buildRequestUrl(template, state.getUrlParameters(), state.getRevision());
        return url == null ? null : state.getGroups().get(url);
    }
}
