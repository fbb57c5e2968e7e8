/*
 * Fetches the test infos from the ready SDK on the SDK dispatcher and places them in the shared
 * reference. It exits early without storing when the switch's log call returns true or when there
 * is no ready SDK.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs on the SDK dispatcher for TestInfoSupplier: stores the infos of the enrolled tests by name.
 */
class TestInfoTask extends Describable {
    private static final String[] messages = { "", "" };
    final TestInfoSupplier owner;
    final AtomicReference value;

    TestInfoTask(final TestInfoSupplier owner, final AtomicReference value) {
        this.owner = owner;
        this.value = value;
    }

    @Override
    public void run() {
        if (Apptimize.sdkSwitch != null && Apptimize.sdkSwitch.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, messages[1])) {
            return;
        }
        if (Apptimize.readyInternal == null) {
            ApptimizeLog.errorForced(Apptimize.TAG, messages[0]);
            return;
        }
        value.set(Apptimize.readyInternal.getTestInfos());
    }
}
