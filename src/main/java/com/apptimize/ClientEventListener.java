/*
 * Routes dashboard JSON events to ScreenTracker: received data becomes a PreviewAction, updates go
 * to handleSessionJson, and completion flushes the session; failed, loaded, cleared and saved
 * events do nothing.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Dashboard message handler of ScreenTracker: previews visual changes on the current screen and follows the editing session.
 */
class ClientEventListener implements JsonListener {
    final ScreenTracker tracker;

    ClientEventListener(ScreenTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onDataReceived(JSONObject data) {
        // Hands the preview to the tracker's executor instead of running it here, passing along
        // the tracker and the raw message.
        tracker.executor.dispatch(new PreviewAction(tracker, data));
    }

    @Override
    public void onDataFailed(JSONObject data) {
    }

    @Override
    public void onDataLoaded(JSONObject data) {
    }

    @Override
    public void onDataCleared(JSONObject data) {
    }

    @Override
    public void onDataUpdated(JSONObject data) {
        tracker.handleSessionJson(data);
    }

    @Override
    public void onDataSaved(JSONObject data) {
    }

    @Override
    public void onComplete() {
        tracker.flushSession();
    }
}
