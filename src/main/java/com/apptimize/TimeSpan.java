/*
 * A serializable record of a time span as three millisecond values: start, duration and end.
 * toJson writes one span as a JSONObject, and toJsonArray maps a list of spans in order.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeSpan implements Serializable {

    private final long startMillis;
    private final long durationMillis;
    private final long endMillis;

    /**
     * The three values are stored as given, without checking them against each other; for example,
     * the duration is not derived from start and end.
     */
    TimeSpan(long startMillis, long durationMillis, long endMillis) {
        this.startMillis = startMillis;
        this.durationMillis = durationMillis;
        this.endMillis = endMillis;
    }

    JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("", this.startMillis);
        jsonObject.put("", this.durationMillis);
        jsonObject.put("", this.endMillis);
        return jsonObject;
    }

    long getStartMillis() {
        return startMillis;
    }

    long getDurationMillis() {
        return durationMillis;
    }

    long getEndMillis() {
        return endMillis;
    }

    static JSONArray toJsonArray(List<TimeSpan> spans) throws JSONException {
        // A null list gives null, not an empty array, while an empty list gives an empty
        // JSONArray.
        if (spans == null) {
            return null;
        }
        JSONArray array = new JSONArray();
        for (TimeSpan span : spans) {
            array.put(span.toJson());
        }
        return array;
    }
}
