/*
 * Immutable holder of six untyped values that are set once in the constructor and read back
 * through static getters, one getter per value, each taking the holder as its argument.
 */
package com.apptimize;

/**
 * The six configuration values that a ThreadingModelMap reports next to the threading model and the hook state.
 */
final class ConfigManager {
    /**
     * The values are typed Object, so callers must cast each one to the type they stored; null is
     * accepted and returned as is.
     */
    private final Object value0;
    private final Object value1;
    private final Object value2;
    private final Object value3;
    private final Object value4;
    private final Object value5;

    ConfigManager(Object value0, Object value1, Object value2, Object value3, Object value4, Object value5) {
        this.value0 = value0;
        this.value1 = value1;
        this.value2 = value2;
        this.value3 = value3;
        this.value4 = value4;
        this.value5 = value5;
    }

    /**
     * The accessors are static and take the holder explicitly, so passing a null manager throws
     * NullPointerException.
     */
    static Object getConfigValue0(ConfigManager manager) {
        return manager.value0;
    }

    static Object getConfigValue1(ConfigManager manager) {
        return manager.value1;
    }

    static Object getConfigValue2(ConfigManager manager) {
        return manager.value2;
    }

    static Object getConfigValue3(ConfigManager manager) {
        return manager.value3;
    }

    static Object getConfigValue4(ConfigManager manager) {
        return manager.value4;
    }

    static Object getConfigValue5(ConfigManager manager) {
        return manager.value5;
    }
}
