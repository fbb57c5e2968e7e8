/*
 * Looks up a Double variable on the dispatcher and publishes the result through the shared
 * AtomicReference for the caller to read.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs on the SDK dispatcher for DoubleValue: stores the Double variable's value (the default is preset).
 */
class DoubleValueTask extends Describable {
    private static final String[] messages = { "", "" };
    final DoubleValue owner;
    final AtomicReference value;

    DoubleValueTask(final DoubleValue owner, final AtomicReference value) {
        this.owner = owner;
        this.value = value;
    }

    @Override
    public void run() {
        // Both early returns leave the reference as it was, so the caller still sees the preset
        // value.
        if (Apptimize.sdkSwitch != null && Apptimize.sdkSwitch.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, messages[1])) {
            return;
        }
        if (Apptimize.readyInternal == null) {
            ApptimizeLog.errorForced(Apptimize.TAG, messages[0]);
            return;
        }
        // The lookup uses the owner's name and default. Its result replaces whatever the reference
        // held.
        value.set(Apptimize.readyInternal.getVariableValue(
                new ApptimizeVar<Double>(owner.varName, Double.class, owner.defaultValue, null, null)));
    }
}
