package com.apptimize;

/**
 * Passes the enrollments and unenrollments found between two snapshots to the experiment manager's listener.
 */
class ConfigDiffHandler implements EnrollmentListener {
    final ExperimentManager manager;

    ConfigDiffHandler(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void onEnrolled(Variant variant) {
        // Events are passed straight through on the calling thread.
        manager.notifyEnrolled(variant);
    }

    @Override
    public void onUnenrolled(Variant variant, Apptimize.UnenrollmentReason reason) {
        manager.notifyUnenrolled(variant, reason);
    }
}
