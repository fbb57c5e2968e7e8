package com.apptimize;

import java.util.concurrent.CountDownLatch;

/**
 * A Runnable that counts down a latch
 */
class LatchCountDownTask extends Describable {
    final EventUploader uploader;
    final CountDownLatch latch;

    LatchCountDownTask(final EventUploader uploader, final CountDownLatch latch) {
        this.uploader = uploader;
        this.latch = latch;
    }

    @Override
    public void run() {
        //count down only while holding the uploader's in-progress mutex
        synchronized(this.uploader.inProgressMutex) {
            this.latch.countDown();
        }
    }
}
