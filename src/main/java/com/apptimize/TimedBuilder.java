/*
 * Builder for GapRecordFactory that adds a minimum and a maximum delay, both 0 until set. Each
 * setter stores its value as given, and build() passes this builder to the factory's constructor.
 */
package com.apptimize;

public abstract class TimedBuilder<T extends TimedBuilder<T>> extends BaseBuilder<T, GapRecordFactory> {
    private long minDelay;
    private long maxDelay;

    public TimedBuilder(RecordType recordType) {
        super(recordType);
    }

    public T setMinDelay(long minDelay) {
        this.minDelay = minDelay;
        return self();
    }

    public T setMaxDelay(long maxDelay) {
        this.maxDelay = maxDelay;
        return self();
    }

    @Override
    public GapRecordFactory build() {
        return new GapRecordFactory(this);
    }

    long getMinDelay() {
        return minDelay;
    }

    long getMaxDelay() {
        return maxDelay;
    }
}
