package com.apptimize;

import android.view.View;

/**
 * Hooked-object listener of ScreenTracker: a hooked object's view that appears gets its changes, and one that goes away hands back its screen.
 */
class HookedViewListener implements ViewListener {
    final ScreenTracker tracker;

    HookedViewListener(ScreenTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onViewBound(ValueHolder holder, View view) {
        // The tracker is given the holder's value, not the holder, and unbind passes that same
        // value to detachObject.
        tracker.onViewAdded(holder.getValue(), view, null);
    }

    @Override
    public void onViewUnbound(ValueHolder holder) {
        tracker.detachObject(holder.getValue());
    }
}
