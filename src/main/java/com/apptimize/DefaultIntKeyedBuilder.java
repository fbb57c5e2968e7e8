/*
 * Gives IntKeyedBuilder a concrete type. self() returns this, so chained setters return
 * DefaultIntKeyedBuilder.
 */
package com.apptimize;

class DefaultIntKeyedBuilder extends IntKeyedBuilder<DefaultIntKeyedBuilder> {
    protected DefaultIntKeyedBuilder(RecordType store) {
        super(store);
    }

    @Override
    protected DefaultIntKeyedBuilder self() {
        return this;
    }
}
