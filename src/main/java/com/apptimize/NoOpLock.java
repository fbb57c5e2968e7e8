package com.apptimize;

public class NoOpLock extends Storage {
    @Override
    public void lock() {
    }

    @Override
    public void unlock() {
    }
}
