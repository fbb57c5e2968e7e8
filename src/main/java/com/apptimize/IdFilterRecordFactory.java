package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A record of a limit, a set of ids and the time spans they apply to.
 */
class IdFilterRecordFactory extends RecordFactory {
    private final int limit;
    private final Set<Long> idSet;
    private final List<TimeSpan> ruleList;

    IdFilterRecordFactory(IdFilterBuilder<?> builder) {
        super(builder);
        this.limit = builder.getLimit();
        this.idSet = builder.getIdSet();
        this.ruleList = builder.getRuleList();
    }

    @Override
    void writeFields(JSONArray fields) throws JSONException {
        // Positional fields: the limit, then the ids as an array in the set's iteration order,
        // then the spans.
        fields.put(limit);
        fields.put(new JSONArray(idSet));
        fields.put(TimeSpan.toJsonArray(ruleList));
    }
}
