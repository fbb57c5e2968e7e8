package com.apptimize;

/**
 * Tells the app's enrollment listener that the user was enrolled in a test.
 */
class EnrolledNotifier extends Describable {
    final ExperimentManager manager;
    final Apptimize.OnTestEnrollmentChangedListener listener;
    final ApptimizeTestInfo info;

    EnrolledNotifier(ExperimentManager manager, Apptimize.OnTestEnrollmentChangedListener listener,
                     ApptimizeTestInfo info) {
        this.manager = manager;
        this.listener = listener;
        this.info = info;
    }

    @Override
    public void run() {
        // The app's listener runs inside this task; anything it throws is not caught here.
        listener.onEnrolledInTest(info);
    }
}
