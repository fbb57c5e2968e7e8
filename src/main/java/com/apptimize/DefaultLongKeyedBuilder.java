/*
 * Gives LongKeyedBuilder a concrete type. self() returns this, so chained setters return
 * DefaultLongKeyedBuilder.
 */
package com.apptimize;

class DefaultLongKeyedBuilder extends LongKeyedBuilder<DefaultLongKeyedBuilder> {
    protected DefaultLongKeyedBuilder(RecordType store) {
        super(store);
    }

    @Override
    protected DefaultLongKeyedBuilder self() {
        return this;
    }
}
