package com.apptimize;

import android.os.HandlerThread;
import android.os.Looper;

/**
 * The EventUploader's handler thread, on which it checks that no write of the record queue is in progress.
 */
class HandlerThread2 extends HandlerThread {
    final EventUploader uploader;

    HandlerThread2(EventUploader uploader) {
        super(EventRecorder.logTag);
        this.uploader = uploader;
    }

    /** The thread's looper, once the started thread has made it. */
    Looper waitForLooper() {
        return getLooper();
    }
}
