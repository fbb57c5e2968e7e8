package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A record of a limit, a set of ids and the time spans they apply to.
 */
class IdFilterRecordFactory extends RecordFactory {
    private static final String[] keys = {"", "", ""};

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
    void writeFields(JSONObject json) throws JSONException {
        json.put(keys[0], limit);
        json.put(keys[1], new JSONArray(idSet));
        json.put(keys[2], TimeSpan.toJsonArray(ruleList));
    }
}
