/*
 * Makes sure the uploader's handler is set up, then blocks for up to one second until the latch
 * reaches zero. The await result is ignored, so a timeout ends the task the same way a release
 * does.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A Runnable to flush and await an EventUploader
 */
class FlushAndAwaitTask extends Describable {
    final EventUploader uploader;
    final CountDownLatch latch;

    FlushAndAwaitTask(final EventUploader uploader, final CountDownLatch latch) {
        this.uploader = uploader;
        this.latch = latch;
    }

    @Override
    public void run() {
        try {
            EventUploader.runEnsureHandler(this.uploader);
            this.latch.await(1, TimeUnit.SECONDS);
        } catch (final InterruptedException ie) {
            // Restores the interrupt status that the await cleared, so code higher up can still
            // see it.
            Thread.currentThread().interrupt();
        }
    }
}
