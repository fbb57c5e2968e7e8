package com.apptimize;

import java.io.Serializable;

import org.json.JSONObject;

public class TimeSpan implements Serializable {

    private final long startMillis;
    private final long durationMillis;
    private final long endMillis;

    TimeSpan(long startMillis, long durationMillis, long endMillis) {
        this.startMillis = startMillis;
        this.durationMillis = durationMillis;
        this.endMillis = endMillis;
    }

    JSONObject toJson() {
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
}
