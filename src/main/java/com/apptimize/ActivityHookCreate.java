package com.apptimize;

import android.app.Activity;

import java.lang.reflect.Method;

/**
 * Hook on an Activity lifecycle method: tells HookActivityCallbacks that the activity was created.
 */
final class ActivityHookCreate extends MethodInterceptor {
    private final HookActivityCallbacks tracker;

    ActivityHookCreate(HookActivityCallbacks tracker) {
        this.tracker = tracker;
    }

    @Override
    public void invoke(Method method, Object object, Object[] args) {
        // The hook sits on an Activity method, so the target object is cast to Activity. The
        // arguments are not used.
        tracker.notifyCreated((Activity) object);
    }
}
