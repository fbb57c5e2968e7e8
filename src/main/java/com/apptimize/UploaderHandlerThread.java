package com.apptimize;

import android.os.HandlerThread;
import android.os.Looper;

/**
 * The EventUploader's handler thread, on which it checks that no write of the record queue is in progress.
 */
class UploaderHandlerThread extends HandlerThread {
    final EventUploader uploader;

    UploaderHandlerThread(EventUploader uploader) {
        // The thread is named with the event recorder's log tag.
        super(EventRecorder.logTag);
        this.uploader = uploader;
    }

    /** The thread's looper, once the started thread has made it. */
    Looper waitForLooper() {
        // Blocks until the started thread has prepared its looper; gives null if the thread was
        // never started or has quit.
        return getLooper();
    }
}
