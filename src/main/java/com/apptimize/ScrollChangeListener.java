package com.apptimize;

import android.view.ViewTreeObserver;

/**
 * Scroll listener of ScreenTracker: a scrolled screen is sent to the dashboard session again.
 */
class ScrollChangeListener implements ViewTreeObserver.OnScrollChangedListener {
    final ScreenTracker tracker;

    ScrollChangeListener(ScreenTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onScrollChanged() {
        // Nothing of the scroll itself is passed on; the tracker sends what it holds at this
        // point.
        tracker.flushSession();
    }
}
