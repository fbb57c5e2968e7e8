package com.apptimize;

/**
 * Holds record work back while the network is down: each deferred record or session id is tried again after a
 * delay on the recorder's worker thread.
 */
class NetworkWaiter {
    /**
     * 30000 ms, so a deferred record or user id is retried 30 s later.
     */
    static final long RETRY_DELAY_MS = 30000L;

    private final EventRecorder recorder;

    NetworkWaiter(EventRecorder recorder) {
        this.recorder = recorder;
    }

    void deferEntry(String key, BaseBuilder<?, ?> entry, RecordPriority priority) {
        ApptimizeLog.debug(EventRecorder.logTag, key);
        // Each call posts its own task, so deferring the same entry twice posts two store tasks;
        // the key is only logged.
        recorder.worker.postDelayed(new EntryStoreTask(recorder.uploader, entry, priority), RETRY_DELAY_MS);
    }

    void deferUserId(String key, String userId) {
        ApptimizeLog.debug(EventRecorder.logTag, key);
        recorder.worker.postDelayed(new UserIdSetTask(recorder.uploader, userId), RETRY_DELAY_MS);
    }
}
