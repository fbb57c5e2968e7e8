/*
 * Carries a screen tracker, a style version and a style list, and when run passes a StyleApplier
 * built from itself to the tracker's executor.
 */
package com.apptimize;

import java.util.List;

class ApplyStylesTask extends Describable
{
    ApplyStylesTask(ScreenTracker tracker, Integer styleVersion, List styles) {
        this.tracker = tracker;
        this.styleVersion = styleVersion;
        this.styles = styles;
    }

    @Override
    public void run() {
        tracker.executor.dispatch(new StyleApplier(this));
    }

    final ScreenTracker tracker;
    final Integer styleVersion;
    final List styles;
}
