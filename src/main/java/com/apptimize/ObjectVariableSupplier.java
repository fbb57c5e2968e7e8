/*
 * Supplies an object variable's value by running an ObjectValueTask through TaskDispatcher and
 * returning whatever that task stored in a shared holder.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class ObjectVariableSupplier extends ValueSource {
    final Object defaultValue;
    final ApptimizeVar apptimizeVar;
    final ApptimizeOptions options;

    ObjectVariableSupplier(Object defaultValue, ApptimizeVar apptimizeVar, ApptimizeOptions options) {
        super();
        this.defaultValue = defaultValue;
        this.apptimizeVar = apptimizeVar;
        this.options = options;
    }

    @Override
    public Object get() {
        // The holder starts at defaultValue, so get() returns the default whenever the task has
        // not replaced it by the time execute returns.
        final AtomicReference<Object> value = new AtomicReference<>(defaultValue);
        TaskDispatcher.execute(new ObjectValueTask(this, value));
        return value.get();
    }
}
