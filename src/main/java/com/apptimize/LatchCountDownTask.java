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
        //count down only while holding the record queue's lock, so that a write in progress ends first
        synchronized(this.uploader.owner.recordQueue) {
            this.latch.countDown();
        }
    }
}
