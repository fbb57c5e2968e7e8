/*
 * Builder for PlainRecordFactory that adds nothing to the shared settings. build() passes this
 * builder to the factory.
 */
package com.apptimize;

public abstract class PlainBuilder<T extends PlainBuilder<T>> extends BaseBuilder<T, PlainRecordFactory> {

    public PlainBuilder(RecordType recordType) {
        super(recordType);
    }

    @Override
    public PlainRecordFactory build() {
        return new PlainRecordFactory(this);
    }

}
