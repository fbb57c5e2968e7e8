package com.apptimize;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event record built by a BaseBuilder: its type and common fields, then the fields of its kind, written as
 * JsonFields for storage and upload. The static getters read the common fields back from a stored record (the
 * builder's tag is the session id, its start time the sequence number, its duration the timestamp and its params
 * the attributes).
 */
class RecordFactory {
    static boolean debugMode;
    static boolean omitBlock;
    static boolean breakAfterFirst;

    private final RecordType type;
    private final String tag;
    private final long startTime;
    private final long endTime;
    private final long duration;
    private final long delay;
    private final long interval;
    private final Map<String, Object> params;

    RecordFactory(BaseBuilder<?, ?> builder) {
        this.type = builder.getType();
        this.tag = builder.getTag();
        this.startTime = builder.getStartTime();
        this.endTime = builder.getEndTime();
        this.duration = builder.getDuration();
        this.delay = builder.getDelay();
        this.interval = builder.getInterval();
        // Null params become an empty map, so index 7 is always a JSON object.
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
        // Layout: 0 type ordinal, 1 tag, 2 start, 3 end, 4 duration, 5 delay, 6 interval, 7
        // params. The getters below read indexes 1, 2, 4 and 7, so the order is fixed.
        JSONObject json = JsonFields.write(type.ordinal(), tag, startTime, endTime, duration, delay, interval,
                JsonUtils.toJsonObject(params));
        // Subclass fields go after the common ones; a quota record, for example, puts its count at
        // index 8.
        writeFields(JsonFields.read(json));
        return json;
    }

    /** Adds the fields of this kind of record after the common ones. */
    void writeFields(JSONArray fields) throws JSONException {
    }

    static String getSessionId(JSONObject record) throws JSONException {
        return JsonFields.optString(JsonFields.read(record), 1);
    }

    static long getSequence(JSONObject record) throws JSONException {
        // getLong throws when index 2 is missing or not a number.
        return JsonFields.read(record).getLong(2);
    }

    static long getTimestamp(JSONObject record) throws JSONException {
        return JsonFields.read(record).getLong(4);
    }

    static Map<String, Object> getAttributes(JSONObject record) throws JSONException {
        return JsonUtils.toStringMap(JsonFields.read(record).getJSONObject(7));
    }
}
