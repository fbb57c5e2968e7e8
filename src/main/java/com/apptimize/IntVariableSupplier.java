/*
 * Supplies an int variable's value by running an IntSupplierTask through TaskDispatcher and
 * returning whatever that task left in a shared holder.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicInteger;

final class IntVariableSupplier extends ValueSource<Integer> {
    final int defaultValue;
    final String varName;
    final ApptimizeOptions options;

    IntVariableSupplier(int defaultValue, String varName, ApptimizeOptions options) {
        super();
        this.defaultValue = defaultValue;
        this.varName = varName;
        this.options = options;
    }

    @Override
    public Integer get() {
        // The holder starts at defaultValue, so if the task has not written to it by the time
        // execute returns, the default is returned.
        final AtomicInteger value = new AtomicInteger(defaultValue);
        TaskDispatcher.execute(new IntSupplierTask(this, value));
        return value.get();
    }
}
