package com.apptimize;

import android.app.Activity;

import java.lang.reflect.Method;

/**
 * Hook on an Activity lifecycle method: tells HookActivityCallbacks that the activity is saving its instance state.
 */
final class ActivityHookSaveState extends MethodInterceptor {
    private final HookActivityCallbacks tracker;

    ActivityHookSaveState(HookActivityCallbacks tracker) {
        this.tracker = tracker;
    }

    @Override
    public void invoke(Method method, Object object, Object[] args) {
        // The target object is the Activity saving its state. The arguments are not used.
        tracker.notifySaved((Activity) object);
    }
}
