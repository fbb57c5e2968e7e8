/*
 * Builder for LongKeyedRecordFactory that adds a long timestamp, 0 until set, and a single
 * TimeSpan rule, null until set. build() passes this builder to the factory's constructor.
 */
package com.apptimize;

public abstract class LongKeyedBuilder<T extends LongKeyedBuilder<T>> extends BaseBuilder<T, LongKeyedRecordFactory> {
    private long timestamp;
    private TimeSpan rule;

    public LongKeyedBuilder(RecordType recordType) {
        super(recordType);
    }

    public T setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return self();
    }

    public T setRule(TimeSpan rule) {
        this.rule = rule;
        return self();
    }

    @Override
    public LongKeyedRecordFactory build() {
        return new LongKeyedRecordFactory(this);
    }

    long getTimestamp() {
        return timestamp;
    }

    TimeSpan getRule() {
        return rule;
    }
}
