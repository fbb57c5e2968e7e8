package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * The cross-process handle of one shared state (built by ReflectiveBinder): it sends the state's named changes with
 * its checksum, and the checksum of each save, through ApptimizeController to the other processes, and replays by
 * reflection the changes that they send.
 */
final class SharedStateLink {
    private final SharedState target;
    private final ApptimizeController controller;
    private final String name;
    /**
     * Method name to the method replayed on the target; evaluate needs the name to be present
     * here.
     */
    private final Map<String, Method> methods;

    SharedStateLink(SharedState target, ApptimizeController controller, String name, Map<String, Method> methods) {
        this.target = target;
        this.controller = controller;
        this.name = name;
        this.methods = methods;
    }

    SharedState getSnapshot() {
        return target;
    }

    /** Sends a change made here: the registered method that replays it, the state's checksum after it, and its arguments. */
    void send(String method, long checksum, Object... args) {
        // Routed through logEvent: the state's name as tag, the method as event name, the checksum
        // as time.
        controller.logEvent(name, method, checksum, args);
    }

    /** Announces the checksum of the state just saved, for every process to reload its copy and compare. */
    void upload(long checksum) {
        // The checksum goes through addTimer under the state's name.
        controller.addTimer(name, checksum);
    }

    /** Replays a change sent by another process and returns the state's checksum after it. */
    long evaluate(String method, Object[] args) {
        // Locks on the target, so the replay and the checksum read see no other change in between.
        synchronized (target) {
            try {
                methods.get(method).invoke(target, args);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                // The cause is rethrown, not the reflection wrapper.
                throw new IllegalStateException(e.getCause());
            }
            return target.getChecksum();
        }
    }
}
