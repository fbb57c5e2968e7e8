package com.apptimize;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the device's native hook engine, which is not part of this tree. It keeps the methods that the
 * bootstrap asks it to hook and plays the device's part: a call of a hooked method enters the bootstrap's dispatch
 * entry, as the engine would.
 */
final class HookEngineStandIn extends HookEngine {
    private final Set<Method> hooked = ConcurrentHashMap.newKeySet();

    @Override
    void hook(Method method, int argumentCount, boolean flag) {
        hooked.add(method);
    }

    @Override
    boolean start(boolean requireStart) {
        return true;
    }

    @Override
    boolean verify() {
        return true;
    }

    /** Puts this engine in the bootstrap as a successful load would, and marks the bootstrap started. */
    static HookEngineStandIn install() throws ReflectiveOperationException {
        HookEngineStandIn engine = new HookEngineStandIn();
        set("engine", engine);
        set("hooksStarted", true);
        return engine;
    }

    /** Takes the engine out again, as on a device where hooks never loaded: no engine and no hooked methods. */
    static void uninstall() throws ReflectiveOperationException {
        set("engine", null);
        set("hooksStarted", false);
        set("listenersByMethod", new java.util.HashMap<Method, Object>());
        set("replacersByMethod", new java.util.HashMap<Method, Object>());
    }

    private static void set(String name, Object value) throws ReflectiveOperationException {
        Field field = ApptimizeBootstrap.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** A call of a method on the device: a hooked one goes through the bootstrap, as the engine would send it. */
    Object call(Object receiver, Method method, Object result, Object... args) {
        return hooked.contains(method) ? ApptimizeBootstrap.a(receiver, method, result, args) : result;
    }
}
