package com.apptimize;

import java.lang.reflect.Method;

/**
 * Stand-in for the ART (Android 5 and later) side of the native hook engine. The engine is native code loaded from jars that this
 * tree does not hold, so this bridge hooks nothing and reports the engine as not started.
 */
final class bq extends b7 {
    final Class<?> engine;
    final ConfigContext config;

    bq(Class<?> engine, ConfigContext config) {
        this.engine = engine;
        this.config = config;
    }

    @Override
    void a(Method method, int argumentCount, boolean flag) {
    }

    @Override
    boolean a(boolean requireStart) {
        return false;
    }

    @Override
    boolean a() {
        return false;
    }

    /** Whether this engine build needs the newer hook jar. */
    boolean j() {
        return false;
    }
}
