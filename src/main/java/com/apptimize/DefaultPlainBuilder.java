/*
 * Concrete PlainBuilder whose self() is public and returns this, so chained setters yield
 * DefaultPlainBuilder.
 */
package com.apptimize;

public class DefaultPlainBuilder extends PlainBuilder<DefaultPlainBuilder> {
    protected DefaultPlainBuilder(RecordType recordType) {
        super(recordType);
    }

    @Override
    public DefaultPlainBuilder self() {
        return this;
    }
}
