package com.apptimize;

/**
 * A record builder with no fields of its own; it builds a record of the common fields.
 */
public abstract class DetailedBuilder<T extends DetailedBuilder<T>> extends BaseBuilder<T, RecordFactory> {

    public DetailedBuilder(RecordType recordType) {
        super(recordType);
    }

    @Override
    public RecordFactory build() {
        // The record is built from this builder's common fields.
        return new RecordFactory(this);
    }
}
