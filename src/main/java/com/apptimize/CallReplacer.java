package com.apptimize;

import java.lang.reflect.Method;

/**
 * A hook that replaces a method's call: it gets the method, the receiver and the original result, and returns the
 * result the caller sees.
 */
abstract class CallReplacer {
    /**
     * Returning defaultValue leaves the caller's result unchanged.
     */
    abstract Object replaceCall(Method method, Object object, Object defaultValue);
}
