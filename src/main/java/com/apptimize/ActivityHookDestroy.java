package com.apptimize;

import android.app.Activity;

import java.lang.reflect.Method;

/**
 * Hook on an Activity lifecycle method: tells HookActivityCallbacks that the activity was destroyed.
 */
final class ActivityHookDestroy extends MethodInterceptor {
    private final HookActivityCallbacks tracker;

    ActivityHookDestroy(HookActivityCallbacks tracker) {
        this.tracker = tracker;
    }

    @Override
    public void invoke(Method method, Object object, Object[] args) {
        // The target object is the Activity being destroyed. The arguments are not used.
        tracker.notifyDestroyed((Activity) object);
    }
}
