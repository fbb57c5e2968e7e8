package com.apptimize;

import java.io.IOException;

/**
 * A lock that serialises access to the SDK's shared files between processes (NoOpLock before start, then PidLockFile).
 */
abstract class ProcessLock {
    static final String TAG = ProcessLock.class.getSimpleName();

    abstract void lock();

    /**
     * Only unlock declares a failure; lock reports none.
     */
    abstract void unlock() throws IOException;
}
