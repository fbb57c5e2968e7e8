package com.apptimize;

import java.lang.reflect.Method;

/**
 * Stand-in for the ART (Android 5 and later) side of the native hook engine. The engine is native code loaded from jars that this
 * tree does not hold, so this bridge hooks nothing and reports the engine as not started.
 */
final class ArtHookEngine extends HookEngine {
    final Class<?> engine;
    final ConfigContext config;

    ArtHookEngine(Class<?> engine, ConfigContext config) {
        this.engine = engine;
        this.config = config;
    }

    /**
     * Ignores every argument, so no method is hooked.
     */
    @Override
    void hook(Method method, int argumentCount, boolean flag) {
    }

    @Override
    boolean start(boolean requireStart) {
        // Always false, whatever requireStart is, so callers always see the engine as not started.
        return false;
    }

    @Override
    boolean verify() {
        return false;
    }

    /** Whether this engine build needs the newer hook jar. */
    boolean needsNewerJar() {
        return false;
    }
}
