package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Registers named methods of a target, then builds the ReflectiveHandler that calls them on a dispatcher's thread.
 */
class ReflectiveHandlerBuilder {
    private final Object target;
    private final Map<String, Method> methods = new HashMap<String, Method>();

    ReflectiveHandlerBuilder(Object target) {
        this.target = target;
    }

    ReflectiveHandlerBuilder register(String name, Method method) {
        // Needed so that private methods found by ReflectionUtils.findMethod can be invoked.
        method.setAccessible(true);
        // Registering a name twice keeps the last method.
        methods.put(name, method);
        return this;
    }

    ReflectiveHandler build(MainDispatcher dispatcher) {
        // The handler gets this same map, so a method registered after build also reaches the
        // built handler.
        return new ReflectiveHandler(target, methods, dispatcher);
    }
}
