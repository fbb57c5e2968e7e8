package com.apptimize;

import java.lang.reflect.Method;

/**
 * Reflection helpers for the hooks.
 */
final class ReflectionUtils {
    private ReflectionUtils() {
    }

    /**
     * Finds the method declared on the class or on the nearest superclass that declares it, whatever its access.
     */
    static Method findMethod(Class<?> type, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        // Only superclasses are searched, never interfaces. The nearest declaration wins, so an
        // override hides the superclass method.
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            try {
                return current.getDeclaredMethod(name, parameterTypes);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        // For example, "com.example.Foo.bar"; the parameter types are not listed.
        throw new NoSuchMethodException(type.getName() + "." + name);
    }
}
