/*
 * Reflective view accessor built from a setter name: writes go through the public setter that
 * takes the value type, and reads go through the no-argument getter found by swapping the "set"
 * prefix for "get", then "is". Methods are looked up again on each call. Reflection failures
 * become BindingException, and a missing setter or getter becomes SilentBindingException.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Makes a view accessor from a setter's name: the setter writes the value, and the bean getter that goes with it (get… or is…) reads it back.
 */
final class MethodLookup<V, W> implements ViewProperty<V, W> {
    private static final String SETTER_PREFIX = "set";
    private static final String[] GETTER_PREFIXES = {"get", "is"};

    private final Class<W> viewClass;
    private final Class<V> valueType;
    private final String setterName;

    private MethodLookup(Class<W> viewClass, Class<V> valueType, String setterName) {
        this.viewClass = viewClass;
        this.valueType = valueType;
        this.setterName = setterName;
    }

    static <V, W> MethodLookup<V, W> find(Class<W> viewClass, Class<V> valueType, String setterName) {
        return new MethodLookup<V, W>(viewClass, valueType, setterName);
    }

    @Override
    public Class<W> getViewClass() {
        return viewClass;
    }

    @Override
    public Method getMethod() throws NoSuchMethodException {
        // getMethod finds only public methods, inherited ones included, whose single parameter is
        // exactly valueType; a setter taking an int needs int.class, not Integer.class.
        return viewClass.getMethod(setterName, valueType);
    }

    @Override
    public void setValue(W view, V value) throws BindingException {
        Method method;
        try {
            method = getMethod();
        } catch (NoSuchMethodException e) {
            throw new SilentBindingException(viewClass.getName(), e);
        }
        invoke(method, view, value);
    }

    @Override
    public V getValue(W view) throws BindingException {
        Object value = invoke(getter(), view);
        // The cast is unchecked, so a getter of another type fails only where the caller uses the
        // value.
        return value == null ? null : (V) value;
    }

    private Method getter() throws BindingException {
        // For setter name setText the property is Text, so getText is tried, then isText; a name
        // without the set prefix never has a getter.
        if (setterName.startsWith(SETTER_PREFIX)) {
            String property = setterName.substring(SETTER_PREFIX.length());
            for (String prefix : GETTER_PREFIXES) {
                try {
                    return viewClass.getMethod(prefix + property);
                } catch (NoSuchMethodException e) {
                    // try the next prefix
                }
            }
        }
        throw new SilentBindingException(viewClass.getName());
    }

    private static Object invoke(Method method, Object target, Object... args) throws BindingException {
        try {
            return method.invoke(target, args);
        } catch (IllegalAccessException e) {
            throw new BindingException(method.getName(), e);
        } catch (IllegalArgumentException e) {
            throw new BindingException(method.getName(), e);
        } catch (InvocationTargetException e) {
            // Passes on the exception the invoked method itself threw rather than the reflection
            // wrapper.
            throw new BindingException(method.getName(), e.getCause());
        }
    }
}
