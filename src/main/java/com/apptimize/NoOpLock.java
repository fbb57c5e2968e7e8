/*
 * ProcessLock whose lock and unlock do nothing, so callers run unguarded.
 */
package com.apptimize;

public class NoOpLock extends ProcessLock {
    @Override
    public void lock() {
    }

    @Override
    public void unlock() {
    }
}
