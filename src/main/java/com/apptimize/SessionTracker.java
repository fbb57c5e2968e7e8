package com.apptimize;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The dashboard's visual-editing session on this device: while one is open, sends the current screen's mirrored view tree to the dashboard.
 */
class SessionTracker {
    private static final String TAG = SessionTracker.class.getSimpleName();
    /**
     * KEYS[0] is read from incoming messages; KEYS[1] and KEYS[2] name the payload's state and
     * screen tree.
     */
    private static final String[] KEYS = {"", "", ""};

    final ScreenTracker tracker;
    private final EventReportingClient client;
    private final ActivityDispatcher dispatcher;
    final ApptimizeController controller;
    private String state;

    SessionTracker(ScreenTracker tracker, EventReportingClient client, ApptimizeController controller,
                   ActivityDispatcher dispatcher) {
        this.tracker = tracker;
        this.client = client;
        this.controller = controller;
        this.dispatcher = dispatcher;
    }

    /** Opens (non-empty state) or closes (empty) the editing session. */
    synchronized void setState(String state) {
        this.state = state;
    }

    /**
     * Both accessors lock on this, so a state set on one thread is seen on another.
     */
    private synchronized String getState() {
        return state;
    }

    private boolean isOpen() {
        String current = getState();
        return current != null && current.length() > 0;
    }

    /** Sends the current screen to the dashboard, on the UI thread, if a session is open. */
    void flush() {
        // Without a client there is nowhere to send, and a closed session sends nothing.
        if (client == null || !isOpen()) {
            return;
        }
        dispatcher.dispatch(new ActivityLifecycleAdapter(this));
    }

    /** Takes a session message from the dashboard. */
    void handleJson(JSONObject json) {
        // A missing key gives an empty string from optString, which closes the session.
        setState(json.optString(KEYS[0]));
        flush();
    }

    private void sendScreen(Activity activity) {
        String current = getState();
        // Checked again because the session may close between flush and the dispatched run.
        if (activity == null || current == null || current.length() == 0) {
            return;
        }
        try {
            JSONObject payload = new JSONObject();
            payload.put(KEYS[1], current);
            payload.put(KEYS[2], tracker.buildActivityJson(activity));
            client.enqueue(payload);
        } catch (JSONException e) {
            // A screen that fails to serialise is logged and skipped; the session stays open.
            ApptimizeLog.warning(TAG, activity.getClass().getName(), e);
        }
    }

    /**
     * Static bridge through which the dispatched adapter reaches the private sendScreen.
     */
    static void sendScreen(SessionTracker tracker, Activity activity) {
        tracker.sendScreen(activity);
    }
}
