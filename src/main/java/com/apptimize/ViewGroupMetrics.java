package com.apptimize;

import android.view.ViewGroup;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes how a view group lays out and clips its children, for the dashboard (API 18 and up).
 */
final class ViewGroupMetrics {
    private static final String[] KEYS = {"", "", ""};

    private ViewGroupMetrics() {
    }

    /**
     * Precondition: API 18 or higher, since getLayoutMode first appears there. Below it the call
     * fails at run time.
     */
    static JSONObject describe(ViewGroup group) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEYS[0], group.getClipChildren());
        json.put(KEYS[1], group.getClipToPadding());
        json.put(KEYS[2], group.getLayoutMode());
        return json;
    }
}
