/*
 * Looks up whether the owner's named feature flag is on and stores the result in the shared
 * AtomicBoolean. If the SDK is switched off or not yet ready, the value keeps whatever it held
 * before.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs on the SDK dispatcher for BooleanVariableFetch: stores whether the named feature flag is on.
 */
class SetBooleanTask extends Describable {
    private static final String[] messages = { "", "" };
    final BooleanVariableFetch owner;
    final AtomicBoolean value;

    SetBooleanTask(final BooleanVariableFetch owner, final AtomicBoolean value) {
        this.owner = owner;
        this.value = value;
    }

    @Override
    public void run() {
        // A non-null switch that reports the SDK off logs at verbose level and skips the lookup.
        if (Apptimize.sdkSwitch != null && Apptimize.sdkSwitch.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, messages[1])) {
            return;
        }
        // Without a ready instance there is nothing to ask, so the task logs a forced error and
        // leaves.
        if (Apptimize.readyInternal == null) {
            ApptimizeLog.errorForced(Apptimize.TAG, messages[0]);
            return;
        }
        value.set(Apptimize.readyInternal.isFeatureFlagOn(owner.name));
    }
}
