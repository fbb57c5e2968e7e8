/*
 * Builder for QuotaRecordFactory that adds one int count, 0 until set. build() passes this builder
 * to the factory's constructor.
 */
package com.apptimize;

public abstract class IntKeyedBuilder<T extends IntKeyedBuilder<T>> extends BaseBuilder<T, QuotaRecordFactory> {
    private int count;

    public IntKeyedBuilder(RecordType recordType) {
        super(recordType);
    }

    public T setCount(int count) {
        this.count = count;
        return self();
    }

    @Override
    public QuotaRecordFactory build() {
        return new QuotaRecordFactory(this);
    }

    int getCount() {
        return count;
    }
}
