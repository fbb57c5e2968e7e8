/*
 * Runs when an activity is dispatched on resume. It pushes property lists into the ScreenTracker's
 * experiment manager and hooks layout and scroll listeners onto the activity's root view. An
 * activity that passes the filter first gets its helper's properties applied with tracing
 * disabled, and that helper is bound to the rule tree. The per-activity property list is applied
 * with tracing enabled, and no helper is bound, for filtered-out activities and also when
 * ScreenTracker.enabled is set.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Applies the tracked properties and layout listeners of an {@link Activity} when it is
 * dispatched.
 */
class ActivityResumeListener extends ActivityAction {

    final ScreenTracker screenTracker;

    ActivityResumeListener(ScreenTracker screenTracker) {
        super();
        this.screenTracker = screenTracker;
    }

    @Override
    public void run(Activity activity) {
        if (screenTracker.isActivityEnabled(activity)) {
            ApptimizeBootstrap.disableTracing();
            screenTracker.sink.applyProperties(
                    screenTracker.getActivityHelper(activity).getProperties());
            screenTracker.attachLayoutListeners(
                    screenTracker.getActivityHelper(activity), ViewUtils.getRootView(activity));

            // The static flag is read here at each run, so with it set an enabled activity goes
            // through both passes and ends with tracing enabled.
            if (ScreenTracker.enabled) {
                ApptimizeBootstrap.enableTracing();
                screenTracker.sink.applyProperties(
                        screenTracker.getActivityViews(activity));
                screenTracker.attachLayoutListeners(null, ViewUtils.getRootView(activity));
            }
        }
        else {
            ApptimizeBootstrap.enableTracing();
            screenTracker.sink.applyProperties(
                    screenTracker.getActivityViews(activity));
            screenTracker.attachLayoutListeners(null, ViewUtils.getRootView(activity));
        }
    }
}
