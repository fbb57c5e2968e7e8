package com.apptimize;

import android.app.Activity;

import java.lang.reflect.Method;

/**
 * Hook on an Activity lifecycle method: tells ActivityLifecycleTracker2 that the activity was created.
 */
final class ActivityHookCreate extends MethodInterceptor {
    private final ActivityLifecycleTracker2 tracker;

    ActivityHookCreate(ActivityLifecycleTracker2 tracker) {
        this.tracker = tracker;
    }

    @Override
    public void invoke(Method method, Object object, Object[] args) {
        tracker.notifyCreated((Activity) object);
    }
}
