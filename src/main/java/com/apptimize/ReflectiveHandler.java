package com.apptimize;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Calls a registered method of its target by name, on the dispatcher's thread.
 */
class ReflectiveHandler {
    final Object target;
    final Map<String, Method> methods;
    private final MainDispatcher dispatcher;

    ReflectiveHandler(Object target, Map<String, Method> methods, MainDispatcher dispatcher) {
        this.target = target;
        this.methods = methods;
        this.dispatcher = dispatcher;
    }

    void post(String name, Object... args) {
        // An unregistered name gives a null method. The failure appears only when the task runs,
        // not at post.
        dispatcher.post(new ReflectiveCallTask(this, methods.get(name), args));
    }
}
