/*
 * Holds one entry of EventLog's log, built by EventLog for each kind of entry; any field a kind
 * does not use holds null, -1 or an empty collection. toJson turns the record and its nested
 * experiments into one positional JSON record.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the manager's event log: a tracked event, a state or enrollment change, or a participation,
 * stamped with its time and the customer user id.
 */
final class EventRecord {
    enum Kind {
        EVENT,
        CUSTOM_EVENT,
        STATE,
        ENROLLMENTS,
        PARTICIPATION
    }

    final Kind kind;
    final String name;
    final EventType type;
    final Map<String, Object> attributes;
    final int stateIndex;
    final Set<Long> experimentIds;
    final List<ExperimentRecord> experiments;
    final long timestamp;
    final String customerUserId;

    EventRecord(Kind kind, String name, EventType type, Map<String, Object> attributes, int stateIndex,
                Set<Long> experimentIds, List<ExperimentRecord> experiments, long timestamp, String customerUserId) {
        this.kind = kind;
        this.name = name;
        this.type = type;
        // Null collections become shared empty ones, so toJson and other readers never need a null
        // check. Non-null collections are kept as passed, and EventLog passes fresh copies of
        // them.
        this.attributes = attributes == null ? Collections.<String, Object>emptyMap() : attributes;
        this.stateIndex = stateIndex;
        this.experimentIds = experimentIds == null ? Collections.<Long>emptySet() : experimentIds;
        this.experiments = experiments == null ? Collections.<ExperimentRecord>emptyList() : experiments;
        this.timestamp = timestamp;
        this.customerUserId = customerUserId;
    }

    JSONObject toJson() throws JSONException {
        JSONArray experimentsJson = new JSONArray();
        for (ExperimentRecord experiment : experiments) {
            experimentsJson.put(experiment.toJson());
        }
        // Kind and type are written as enum ordinals, so reordering either enum changes what
        // already stored records mean. A missing type is written as null, and the experiment ids
        // follow the set's iteration order.
        return JsonFields.write(kind.ordinal(), name, type == null ? null : type.ordinal(),
                JsonUtils.toJsonObject(attributes), stateIndex, new JSONArray(experimentIds), experimentsJson,
                timestamp, customerUserId);
    }
}
