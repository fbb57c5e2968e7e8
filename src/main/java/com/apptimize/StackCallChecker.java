/*
 * Tells whether a reflected method appears on the calling thread's stack by matching each frame's
 * class and method name. Once the owner's event dispatcher has started, the first stack captured
 * on a thread is cached in a ThreadLocal and reused. Before that, a fresh trace is taken on each
 * call. The constructor registers a StackCacheListener, built from this checker, with that
 * dispatcher.
 */
package com.apptimize;

import java.lang.reflect.Method;

public class StackCallChecker {

    private static final String excludedMethodName = "";

    private ConfigContext stackOwner;
    ThreadLocal<StackTraceElement[]> stackCache = new ThreadLocal<StackTraceElement[]>();

    public StackCallChecker(ConfigContext stackOwner) {
        this.stackOwner = stackOwner;
        // This clears only the constructing thread's slot; every other thread starts out with
        // null.
        stackCache.set(null);
        stackOwner.eventDispatcher().setStateListener(new StackCacheListener(this));
    }

    public boolean isOnStack(Method method) {
        boolean localFlag = MethodInterceptor.enabled;

        StackTraceElement[] stack;
        if (stackOwner.eventDispatcher().isStarted()) {
            if (stackCache.get() == null) {
                // The cached stack is a snapshot from the first call after start, so later calls
                // on this thread compare against that snapshot, not the live stack.
                stackCache.set(Thread.currentThread().getStackTrace());
            }
            stack = stackCache.get();
            if (localFlag) {
                stack = Thread.currentThread().getStackTrace();
            }
        } else {
            stack = Thread.currentThread().getStackTrace();
        }

        // A method with the excluded name is never reported as on the stack
        if( method.getName().equals(excludedMethodName) ) {
            return false;
        }

        for (StackTraceElement ste: stack) {
            // When MethodInterceptor.enabled is false, frames of ApptimizeBootstrap are never
            // matched.
            if (!ste.getClassName().equals(ApptimizeBootstrap.class.getName()) || localFlag) {
                // Matching uses names only, so any overload with the same name counts as a match
                // whatever its parameters.
                if (ste.getClassName().equals(method.getDeclaringClass().getName()) &&
                    ste.getMethodName().equals(method.getName())) {
                    return true;
                }
            }
            if (localFlag) {
                break;
            }
        }
        return false;
    }
}
