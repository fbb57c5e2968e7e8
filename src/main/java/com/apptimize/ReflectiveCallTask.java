/*
 * Lets a reflective call run later as a Describable: run invokes the stored Method on
 * handler.target with the stored args and rethrows any failure unchecked.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * One call posted by a ReflectiveHandler: invokes the method on the handler's target.
 */
class ReflectiveCallTask extends Describable {
    final ReflectiveHandler handler;
    final Method method;
    final Object[] args;

    ReflectiveCallTask(ReflectiveHandler handler, Method method, Object[] args) {
        this.handler = handler;
        this.method = method;
        this.args = args;
    }

    @Override
    public void run() {
        try {
            method.invoke(handler.target, args);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            // Unwraps the exception so the called method's own exception, not the reflection
            // wrapper, becomes the cause.
            throw new IllegalStateException(e.getCause());
        }
    }
}
