package com.apptimize;

import android.app.Activity;

import java.lang.reflect.Method;

/**
 * Hook on an Activity lifecycle method: tells HookActivityCallbacks that the activity was started.
 */
final class ActivityHookStart extends MethodInterceptor {
    private final HookActivityCallbacks tracker;

    ActivityHookStart(HookActivityCallbacks tracker) {
        this.tracker = tracker;
    }

    @Override
    public void invoke(Method method, Object object, Object[] args) {
        // The target object is the Activity being started. The arguments are not used.
        tracker.notifyStarted((Activity) object);
    }
}
