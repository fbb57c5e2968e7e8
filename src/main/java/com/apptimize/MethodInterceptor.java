/*
 * Base for callbacks on method calls: subclasses override invoke, and invokeWithResult forwards to
 * invoke, dropping the return value.
 */
package com.apptimize;

import java.lang.reflect.Method;

public abstract class MethodInterceptor {
    public static boolean enabled = false;
    public static int depth = 0;

    /**
     * Throws unless overridden, so a subclass that overrides neither method fails when called.
     */
    public void invoke(Method method, Object object, Object[] args) {
        throw new UnsupportedOperationException();
    }

    public void invokeWithResult(Method method, Object object, Object[] args, Object returnValue) {
        invoke(method, object, args);
    }
}
