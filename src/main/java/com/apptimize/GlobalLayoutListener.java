package com.apptimize;

import android.view.ViewTreeObserver;

/**
 * Layout listener of ScreenTracker: after a layout pass, the screens are matched and changed again.
 */
class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final ScreenTracker tracker;

    GlobalLayoutListener(ScreenTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onGlobalLayout() {
        // Called after every global layout pass. The work itself is left to the tracker's
        // scheduled refresh.
        tracker.scheduleRefresh();
    }
}
