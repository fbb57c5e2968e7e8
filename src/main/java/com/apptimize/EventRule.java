/*
 * Holds a named config rule with a fixed list of settings. fromJson decodes each setting through
 * SettingDecoder, and toJson writes the name and settings back in the same positional order.
 * accept and getChildren let a NodeVisitor walk reach the rule and then its settings.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named rule of the config that carries settings (flags); a snapshot whose variant values include one of
 * them makes the experiment of that name a decided one.
 */
class EventRule implements ConfigNode {
    private final String name;
    private final List<VariantSetting> flags;

    EventRule(String name, List<VariantSetting> flags) {
        this.name = name;
        // The list is copied and wrapped read-only, so later changes to the caller's list do not
        // reach the rule, and getFlags can hand the list out directly.
        this.flags = Collections.unmodifiableList(new ArrayList<VariantSetting>(flags));
    }

    static EventRule fromJson(JSONObject json, ConfigContext context) throws JSONException, ApiException {
        JSONArray fields = JsonFields.read(json);
        List<VariantSetting> flags = new ArrayList<VariantSetting>();
        JSONArray jsonFlags = fields.getJSONArray(1);
        for (int i = 0; i < jsonFlags.length(); i++) {
            flags.add(SettingDecoder.decode(jsonFlags.getJSONObject(i), context));
        }
        // The name at position 0 is optional, while the settings array at position 1 is required.
        return new EventRule(JsonFields.optString(fields, 0), flags);
    }

    JSONObject toJson() throws JSONException {
        JSONArray jsonFlags = new JSONArray();
        for (VariantSetting flag : flags) {
            jsonFlags.put(flag.toJson());
        }
        return JsonFields.write(name, jsonFlags);
    }

    String getName() {
        return name;
    }

    List<VariantSetting> getFlags() {
        return flags;
    }

    @Override
    public boolean accept(NodeVisitor target) {
        return target.visit(this);
    }

    @Override
    public List<ConfigNode> getChildren() {
        // This is a read-only view of the same settings, typed as config nodes so that a walk
        // descends into them.
        return Collections.<ConfigNode>unmodifiableList(flags);
    }
}
