package com.apptimize;

import android.app.Activity;

import java.lang.reflect.Method;

/**
 * Hook on an Activity lifecycle method: tells HookActivityCallbacks that the activity was stopped.
 */
final class ActivityHookStop extends MethodInterceptor {
    private final HookActivityCallbacks tracker;

    ActivityHookStop(HookActivityCallbacks tracker) {
        this.tracker = tracker;
    }

    @Override
    public void invoke(Method method, Object object, Object[] args) {
        // The target object is the Activity being stopped. The arguments are not used.
        tracker.notifyStopped((Activity) object);
    }
}
