package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs on the SDK dispatcher for TestHistorySupplier: stores the test history (details of each test by id).
 */
class TestHistoryTask extends Describable {
    private static final String[] messages = { "", "" };
    final TestHistorySupplier owner;
    final AtomicReference result;

    TestHistoryTask(final TestHistorySupplier owner, final AtomicReference result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        // When the switch logs and returns true, the task stops before reading the SDK, and result
        // stays null.
        if (Apptimize.sdkSwitch != null && Apptimize.sdkSwitch.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, messages[1])) {
            return;
        }
        // Before the SDK is ready there is no history to read: this logs even when logging is off
        // and sets nothing.
        if (Apptimize.readyInternal == null) {
            ApptimizeLog.errorForced(Apptimize.TAG, messages[0]);
            return;
        }
        result.set(Apptimize.readyInternal.getTestHistory());
    }
}
