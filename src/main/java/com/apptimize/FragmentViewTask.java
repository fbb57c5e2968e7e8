package com.apptimize;

import android.app.Activity;
import android.view.View;

/**
 * Gives a fragment's new view its changes, on the UI thread, if its activity passes the filter.
 */
class FragmentViewTask extends ActivityAction {
    final ScreenTracker tracker;
    final ValueHolder fragment;
    final View view;

    FragmentViewTask(ScreenTracker tracker, ValueHolder fragment, View view) {
        this.tracker = tracker;
        this.fragment = fragment;
        this.view = view;
    }

    @Override
    void run(Activity activity) {
        // A null activity, or one the tracker filters out, gets no changes and no listeners.
        if (activity == null || !tracker.isActivityEnabled(activity)) {
            return;
        }
        // Properties are applied to the fragment's views first, and layout listeners are attached
        // to the new view after.
        tracker.sink.applyProperties(tracker.getFragmentViews(activity, fragment));
        tracker.attachLayoutListeners(tracker.getFragmentHelper(activity, fragment, view), view);
    }
}
