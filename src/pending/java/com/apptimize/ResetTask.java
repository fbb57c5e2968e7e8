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
        this.uploader.flush();
        this.uploader.reset();
    }
}
