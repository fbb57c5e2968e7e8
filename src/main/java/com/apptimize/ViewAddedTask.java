/*
 * When run, gathers a hooked object's views, attaches the object and adds layout listeners on the
 * root view, unless the tracker has marked the object not visible.
 */
package com.apptimize;

import android.view.View;

/**
 * Gives the view of a hooked object its changes, unless the object's activity is filtered out.
 */
class ViewAddedTask extends Describable {
    final ScreenTracker tracker;
    final Object hookInstance;
    final View rootView;
    final Integer viewIndex;

    ViewAddedTask(ScreenTracker tracker, Object hookInstance, View rootView, Integer viewIndex) {
        this.tracker = tracker;
        this.hookInstance = hookInstance;
        this.rootView = rootView;
        this.viewIndex = viewIndex;
    }

    @Override
    public void run() {
        // Only an explicit FALSE skips the object; a missing entry lets it proceed.
        if (Boolean.FALSE.equals(tracker.viewVisibility.get(hookInstance))) {
            return;
        }
        tracker.getObjectViews(hookInstance, viewIndex);
        tracker.attachObject(hookInstance);
        tracker.attachLayoutListeners(tracker.getObjectHelper(hookInstance, rootView, viewIndex), rootView);
    }
}
