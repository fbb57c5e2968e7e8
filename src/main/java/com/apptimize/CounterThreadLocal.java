package com.apptimize;

/**
 * The per-thread CounterHolder of a ThreadDepthCounter, starting at zero on each thread.
 */
final class CounterThreadLocal extends ThreadLocal<CounterHolder> {
    final ThreadDepthCounter counter;

    CounterThreadLocal(ThreadDepthCounter counter) {
        this.counter = counter;
    }

    @Override
    protected CounterHolder initialValue() {
        // A fresh holder on each thread's first get(), so threads never share a count.
        return new CounterHolder();
    }
}
