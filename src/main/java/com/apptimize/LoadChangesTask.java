package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the visual changes of the current experiments: their images first, then has them applied. Unless forced, there is nothing to do while no changes exist and none are shown.
 */
class LoadChangesTask extends Describable {
    final ScreenTracker tracker;
    final boolean forceLoad;

    LoadChangesTask(ScreenTracker tracker, boolean forceLoad) {
        this.tracker = tracker;
        this.forceLoad = forceLoad;
    }

    @Override
    public void run() {
        ExperimentSnapshot config = tracker.sink.getCurrentConfig();
        // No config counts as no groups.
        List<ConfigGroup> groups = config == null ? new ArrayList<ConfigGroup>() : config.getRecords();
        // Empty groups with a non-empty rule tree still go on to ApplyStylesTask.
        if (!forceLoad && groups.isEmpty() && tracker.ruleTree.isEmpty()) {
            return;
        }
        // The index is taken now, before loading starts.
        tracker.resourceProvider.load(groups, new ApplyStylesTask(tracker, tracker.ruleTree.getIndex(), groups));
    }
}
