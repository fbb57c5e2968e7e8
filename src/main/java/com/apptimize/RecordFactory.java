package com.apptimize;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event record built by a BaseBuilder: its type and common fields, written as JSON for storage and upload.
 * The static getters read the common fields back from a stored record (the builder's tag is the session id,
 * its start time the sequence number, its duration the timestamp and its params the attributes).
 */
class RecordFactory {
    static boolean debugMode;
    static boolean omitBlock;
    static boolean breakAfterFirst;

    private static final String[] keys = {"", "", "", "", "", "", "", ""};

    private final RecordType type;
    private final String tag;
    private final long startTime;
    private final long endTime;
    private final long duration;
    private final long delay;
    private final long interval;
    private final Map<String, Object> params;

    RecordFactory(BaseBuilder<?, ?> builder) {
        this.type = builder.getStore();
        this.tag = builder.getTag();
        this.startTime = builder.getStartTime();
        this.endTime = builder.getEndTime();
        this.duration = builder.getDuration();
        this.delay = builder.getDelay();
        this.interval = builder.getInterval();
        this.params = builder.getParams() == null ? new HashMap<String, Object>() : builder.getParams();
    }

    RecordType getType() {
        return type;
    }

    String getTag() {
        return tag;
    }

    long getStartTime() {
        return startTime;
    }

    long getDuration() {
        return duration;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(keys[0], type.ordinal());
        json.put(keys[1], tag);
        json.put(keys[2], startTime);
        json.put(keys[3], endTime);
        json.put(keys[4], duration);
        json.put(keys[5], delay);
        json.put(keys[6], interval);
        json.put(keys[7], JsonUtils.toJsonObject(params));
        writeFields(json);
        return json;
    }

    /** Adds the fields of this kind of record. */
    void writeFields(JSONObject json) throws JSONException {
    }

    static String getSessionId(JSONObject record) {
        return record.isNull(keys[1]) ? null : record.optString(keys[1]);
    }

    static long getSequence(JSONObject record) throws JSONException {
        return record.getLong(keys[2]);
    }

    static long getTimestamp(JSONObject record) throws JSONException {
        return record.getLong(keys[4]);
    }

    static Map<String, Object> getAttributes(JSONObject record) throws JSONException {
        return JsonUtils.toStringMap(record.getJSONObject(keys[7]));
    }
}
