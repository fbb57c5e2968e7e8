package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs on the SDK dispatcher for ExceptionSupplier: runs the code-block test and stores the RuntimeException it
 * passed on, if any. Before setup, or while the SDK is off, only the baseline runs.
 */
class ExceptionResultTask extends Describable {
    private static final String[] messages = { "", "" };
    final ExceptionSupplier owner;
    final AtomicReference<RuntimeException> result;

    ExceptionResultTask(final ExceptionSupplier owner, final AtomicReference<RuntimeException> result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        // While the SDK is off, the baseline still runs so the app's code is not skipped.
        if (Apptimize.sdkSwitch != null && Apptimize.sdkSwitch.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, messages[1])) {
            runBaseline();
            return;
        }
        if (Apptimize.readyInternal == null) {
            ApptimizeLog.errorForced(Apptimize.TAG, messages[0]);
            runBaseline();
            return;
        }
        // Stores the RuntimeException the test passed on, or null.
        result.set(Apptimize.readyInternal.runTestByName(owner.testName, owner.test));
    }

    /**
     * Only RuntimeException is caught and stored, so the caller can rethrow it; errors propagate
     * from here.
     */
    private void runBaseline() {
        try {
            owner.test.baseline();
        } catch (RuntimeException e) {
            result.set(e);
        }
    }
}
