package com.apptimize;

/**
 * Experiment-change listener of ScreenTracker: loads the visual changes of the new experiments.
 */
class ConfigChangeListener implements ExperimentChangeListener {
    final ScreenTracker tracker;

    ConfigChangeListener(ScreenTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onChanged() {
        // Passes false and only posts the update; loading happens later on the tracker.
        tracker.postUpdate(false);
    }
}
