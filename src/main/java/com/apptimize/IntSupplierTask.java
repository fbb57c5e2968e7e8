/*
 * Reads an Integer variable's value on the SDK dispatcher into the AtomicInteger that it shares
 * with its IntVariableSupplier.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs on the SDK dispatcher for IntVariableSupplier: stores the Integer variable's value (the default is preset).
 */
class IntSupplierTask extends Describable {
    private static final String[] messages = { "", "" };
    final IntVariableSupplier owner;
    final AtomicInteger value;

    IntSupplierTask(final IntVariableSupplier owner, final AtomicInteger value) {
        this.owner = owner;
        this.value = value;
    }

    @Override
    public void run() {
        // When sdkSwitch's log call returns true, the task stops here and the value keeps its
        // preset default.
        if (Apptimize.sdkSwitch != null && Apptimize.sdkSwitch.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, messages[1])) {
            return;
        }
        if (Apptimize.readyInternal == null) {
            ApptimizeLog.errorForced(Apptimize.TAG, messages[0]);
            return;
        }
        // The owner's name and default go into the ApptimizeVar that the lookup is given.
        value.set(Apptimize.readyInternal.getVariableValue(
                new ApptimizeVar<Integer>(owner.varName, Integer.class, owner.defaultValue, null, null)));
    }
}
