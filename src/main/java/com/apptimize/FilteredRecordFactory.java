package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A record of a set of ids with the time spans they apply to.
 */
class FilteredRecordFactory extends RecordFactory {
    private final Set<Long> ids;
    private final List<TimeSpan> rules;

    FilteredRecordFactory(FilteredBuilder<?> builder) {
        super(builder);
        this.ids = builder.getIds();
        this.rules = builder.getRules();
    }

    /**
     * Writes the ids as one JSON array and then the time spans. A reader matches these fields by
     * position, so the order matters.
     */
    @Override
    void writeFields(JSONArray fields) throws JSONException {
        fields.put(new JSONArray(ids));
        fields.put(TimeSpan.toJsonArray(rules));
    }
}
