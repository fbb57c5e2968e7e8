/*
 * Gives DetailedBuilder a concrete type. self() returns this, so chained setters return
 * DefaultDetailedBuilder.
 */
package com.apptimize;

class DefaultDetailedBuilder extends DetailedBuilder<DefaultDetailedBuilder> {
    protected DefaultDetailedBuilder(RecordType store) {
        super(store);
    }

    @Override
    protected DefaultDetailedBuilder self() {
        return this;
    }
}
