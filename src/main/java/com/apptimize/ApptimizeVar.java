package com.apptimize;

/**
 * A dynamic variable: a named value of a given type, with a default, that an experiment can set.
 * Date-time variables carry the prefix their variant value must have; a table groups variables of one name.
 */
public class ApptimizeVar<T> {
    final String name;
    final String type;
    final T defaultValue;
    final String prefix;
    final String table;

    /**
     * Package-private, so code in this package creates variables, not the app directly.
     */
    ApptimizeVar(String name, Class<T> valueType, T defaultValue, String prefix, String table) {
        this.name = name;
        // Keeps only the class name as text, not the Class object.
        this.type = valueType.getName();
        this.defaultValue = defaultValue;
        this.prefix = prefix;
        this.table = table;
    }
}
