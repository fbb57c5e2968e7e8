package com.apptimize;

import android.app.Activity;

/**
 * Applies a loaded set of visual changes on the UI thread: adds the config groups to the screen tracker's rules, unless another load began after it, and rebinds every screen.
 */
class StyleApplier extends ActivityAction {
    final ApplyStylesTask task;

    StyleApplier(ApplyStylesTask task) {
        this.task = task;
    }

    @Override
    void run(Activity activity) {
        ScreenTracker tracker = task.tracker;
        // A later load has begun, so these styles are stale; adding them would overwrite the newer
        // rules.
        if (!tracker.ruleTree.isLatest(task.styleVersion)) {
            return;
        }
        // Rules are added before rebinding, so each helper binds against the full rule tree and
        // then the session is flushed.
        tracker.ruleTree.addRules(task.styles);
        for (ActivityViewHelper helper : tracker.getAllHelpers()) {
            helper.bind(tracker.ruleTree);
        }
        tracker.flushSession();
    }
}
