/*
 * Supplies a Double for the named variable. The reference starts at defaultValue, DoubleValueTask
 * may replace it during TaskDispatcher.execute, and get returns whatever it holds afterwards.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class DoubleValue extends ValueSource<Double> {
    final double defaultValue;
    final String varName;
    final ApptimizeOptions options;

    DoubleValue(double defaultValue, String varName, ApptimizeOptions options) {
        this.defaultValue = defaultValue;
        this.varName = varName;
        this.options = options;
    }

    @Override
    public Double get() {
        final AtomicReference reference = new AtomicReference(defaultValue);
        TaskDispatcher.execute(new DoubleValueTask(this, reference));
        // The cast is needed because the reference is declared raw.
        return (Double)reference.get();
    }
}
