package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A record of a set of ids with the time spans they apply to.
 */
class FilteredRecordFactory extends RecordFactory {
    private static final String[] keys = {"", ""};

    private final Set<Long> ids;
    private final List<TimeSpan> rules;

    FilteredRecordFactory(FilteredBuilder<?> builder) {
        super(builder);
        this.ids = builder.getIds();
        this.rules = builder.getRules();
    }

    @Override
    void writeFields(JSONObject json) throws JSONException {
        json.put(keys[0], new JSONArray(ids));
        json.put(keys[1], TimeSpan.toJsonArray(rules));
    }
}
