/*
 * Gives ExtendedBuilder a concrete type. self() returns this, so chained setters return
 * DefaultExtendedBuilder.
 */
package com.apptimize;

class DefaultExtendedBuilder extends ExtendedBuilder<DefaultExtendedBuilder> {
    protected DefaultExtendedBuilder(RecordType store) {
        super(store);
    }

    @Override
    protected DefaultExtendedBuilder self() {
        return this;
    }
}
