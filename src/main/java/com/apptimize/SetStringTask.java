/*
 * Looks up the owner's String variable and stores the value in the shared AtomicReference. If the
 * SDK is switched off or not yet ready, it returns early and the reference is left untouched.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs on the SDK dispatcher for StringVariableFetch: stores the String variable's value (the default is preset).
 */
class SetStringTask extends Describable {
    private static final String[] messages = { "", "" };
    final StringVariableFetch owner;
    final AtomicReference value;

    SetStringTask(final StringVariableFetch owner, final AtomicReference value) {
        this.owner = owner;
        this.value = value;
    }

    @Override
    public void run() {
        // A non-null switch that reports the SDK off logs at verbose level and returns before any
        // lookup.
        if (Apptimize.sdkSwitch != null && Apptimize.sdkSwitch.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, messages[1])) {
            return;
        }
        // No ready instance means no lookup, so a forced error is logged instead.
        if (Apptimize.readyInternal == null) {
            ApptimizeLog.errorForced(Apptimize.TAG, messages[0]);
            return;
        }
        // A temporary ApptimizeVar carries the owner's name, the String type and the owner's
        // default value into the lookup.
        value.set(Apptimize.readyInternal.getVariableValue(
                new ApptimizeVar<String>(owner.varName, String.class, owner.defaultValue, null, null)));
    }
}
