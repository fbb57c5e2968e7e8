/*
 * Gives TaggedBuilder a concrete type. self() returns this, so chained setters return
 * DefaultTaggedBuilder.
 */
package com.apptimize;

class DefaultTaggedBuilder extends TaggedBuilder<DefaultTaggedBuilder> {
    protected DefaultTaggedBuilder(RecordType store) {
        super(store);
    }

    @Override
    protected DefaultTaggedBuilder self() {
        return this;
    }
}
