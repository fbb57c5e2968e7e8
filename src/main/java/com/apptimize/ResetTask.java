/*
 * Makes sure the uploader's handler exists, then reloads the uploader's saved state through
 * runLoadState, in that order.
 */
package com.apptimize;

/**
 * A Runnable to reset the uploader
 */
class ResetTask extends Describable {
    final EventUploader uploader;

    ResetTask(final EventUploader uploader) {
        this.uploader = uploader;
    }

    @Override
    public void run() {
        EventUploader.runEnsureHandler(this.uploader);
        EventUploader.runLoadState(this.uploader);
    }
}
