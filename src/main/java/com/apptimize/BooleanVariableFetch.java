/*
 * Reads a boolean variable by name through a SetBooleanTask run by TaskDispatcher, returning the
 * value the task leaves in a shared AtomicBoolean.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicBoolean;

final class BooleanVariableFetch extends ValueSource<Boolean> {

    final String name;
    final ApptimizeOptions options;

    BooleanVariableFetch(String name, ApptimizeOptions options) {
        this.name = name;
        this.options = options;
    }

    @Override
    public Boolean get() {
        // Starts at false, so false is returned if the task stores nothing.
        final AtomicBoolean value = new AtomicBoolean(false);

        // the task stores its result in value
        TaskDispatcher.execute(new SetBooleanTask(this, value));
        return value.get();
    }
}
