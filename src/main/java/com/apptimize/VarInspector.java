package com.apptimize;

/**
 * Reads the declared parts of a dynamic variable (name, type, default, date-time prefix, table) for the SDK.
 */
final class VarInspector {
    /**
     * Static helpers only; no instances are made.
     */
    private VarInspector() {
    }

    /**
     * Each getter returns the field as the variable holds it, with no copy.
     */
    static String getName(ApptimizeVar<?> var) {
        return var.name;
    }

    static String getType(ApptimizeVar<?> var) {
        return var.type;
    }

    static Object getDefaultValue(ApptimizeVar<?> var) {
        return var.defaultValue;
    }

    static String getPrefix(ApptimizeVar<?> var) {
        return var.prefix;
    }

    static String getTable(ApptimizeVar<?> var) {
        return var.table;
    }
}
