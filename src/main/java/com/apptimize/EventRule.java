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
class EventRule implements ActionVisitor {
    private final String name;
    private final List<BuildFlags> flags;

    EventRule(String name, List<BuildFlags> flags) {
        this.name = name;
        this.flags = Collections.unmodifiableList(new ArrayList<BuildFlags>(flags));
    }

    static EventRule fromJson(JSONObject json, ConfigContext context) throws JSONException, ApiException {
        JSONArray fields = JsonFields.read(json);
        List<BuildFlags> flags = new ArrayList<BuildFlags>();
        JSONArray jsonFlags = fields.getJSONArray(1);
        for (int i = 0; i < jsonFlags.length(); i++) {
            flags.add(VariantDecoder.decode(jsonFlags.getJSONObject(i), context));
        }
        return new EventRule(JsonFields.optString(fields, 0), flags);
    }

    JSONObject toJson() throws JSONException {
        JSONArray jsonFlags = new JSONArray();
        for (BuildFlags flag : flags) {
            jsonFlags.put(flag.toJson());
        }
        return JsonFields.write(name, jsonFlags);
    }

    String getName() {
        return name;
    }

    List<BuildFlags> getFlags() {
        return flags;
    }

    @Override
    public boolean accept(RuleTarget target) {
        return target.visit(this);
    }

    @Override
    public List<ActionVisitor> getChildren() {
        return Collections.<ActionVisitor>unmodifiableList(flags);
    }
}
