package com.apptimize;

/**
 * Passes the ids of the config entries that a screen shows (or a view event triggers) on to the experiment manager, which counts them as participation in their tests.
 */
class EventHub {
    final ScreenTracker tracker;

    EventHub(ScreenTracker tracker) {
        this.tracker = tracker;
    }

    void emit(Long recordId) {
        // Null ids are ignored; only a real id is counted as participation.
        if (recordId != null) {
            tracker.sink.enrollTestById(recordId);
        }
    }
}
