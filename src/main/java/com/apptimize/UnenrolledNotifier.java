/*
 * A task that, when run, calls the enrollment listener directly with the stored test info and
 * unenrollment reason.
 */
package com.apptimize;

/**
 * Tells the app's enrollment listener that the user left a test, and why.
 */
class UnenrolledNotifier extends Describable {
    final ExperimentManager manager;
    final Apptimize.OnTestEnrollmentChangedListener listener;
    final ApptimizeTestInfo info;
    final Apptimize.UnenrollmentReason reason;

    UnenrolledNotifier(ExperimentManager manager, Apptimize.OnTestEnrollmentChangedListener listener,
                       ApptimizeTestInfo info, Apptimize.UnenrollmentReason reason) {
        this.manager = manager;
        this.listener = listener;
        this.info = info;
        this.reason = reason;
    }

    @Override
    public void run() {
        // This runs on whichever thread runs the task.
        listener.onUnenrolledInTest(info, reason);
    }
}
