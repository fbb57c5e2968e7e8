/*
 * Builder for BatchRecordFactory that adds a minimum value, a maximum value and a step, each a
 * long that stays 0 until set. build() passes this builder to the factory's constructor, and the
 * package-private getters expose the three values within the package.
 */
package com.apptimize;

public abstract class TimedRangeBuilder<T extends TimedRangeBuilder<T>> extends BaseBuilder<T, BatchRecordFactory> {
    private long minValue;
    private long maxValue;
    private long step;

    public TimedRangeBuilder(RecordType store) {
        super(store);
    }

    public T setMinValue(long minValue) {
        this.minValue = minValue;
        return self();
    }

    public T setMaxValue(long maxValue) {
        this.maxValue = maxValue;
        return self();
    }

    public T setStep(long step) {
        this.step = step;
        return self();
    }

    @Override
    public BatchRecordFactory build() {
        return new BatchRecordFactory(this);
    }

    long getMinValue() {
        return minValue;
    }

    long getMaxValue() {
        return maxValue;
    }

    long getStep() {
        return step;
    }
}
