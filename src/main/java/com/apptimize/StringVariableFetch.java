/*
 * Reads a string variable by name through a SetStringTask run by TaskDispatcher, returning the
 * value the task leaves in a shared reference.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class StringVariableFetch extends ValueSource<String> {

    final String defaultValue;
    final String varName;
    final ApptimizeOptions options;

    StringVariableFetch(String defaultValue, String varName, ApptimizeOptions options) {
        this.defaultValue = defaultValue;
        this.varName = varName;
        this.options = options;
    }

    @Override
    public String get() {
        // Seeded with defaultValue, so that value is returned if the task stores nothing.
        final AtomicReference<String> value = new AtomicReference<String>(defaultValue);
        // the task stores its result in value
        TaskDispatcher.execute(new SetStringTask(this, value));
        return value.get();
    }
}
