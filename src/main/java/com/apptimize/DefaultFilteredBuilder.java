/*
 * Gives FilteredBuilder a concrete type. self() returns this, so chained setters return
 * DefaultFilteredBuilder.
 */
package com.apptimize;

class DefaultFilteredBuilder extends FilteredBuilder<DefaultFilteredBuilder> {
    protected DefaultFilteredBuilder(RecordType store) {
        super(store);
    }

    @Override
    protected DefaultFilteredBuilder self() {
        return this;
    }
}
