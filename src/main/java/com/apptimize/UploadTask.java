package com.apptimize;

/**
 * Runs one scheduled upload of the experiment manager's data.
 */
class UploadTask extends Describable {
    final ExperimentManager manager;

    UploadTask(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        try {
            manager.uploadExperimentData();
        } catch (RuntimeException e) {
            // Logged even when logging is off; a scheduled task's exception would otherwise only
            // be held in its future.
            ApptimizeLog.errorForced(UploadScheduler.TAG, describe(), e);
        }
    }
}
