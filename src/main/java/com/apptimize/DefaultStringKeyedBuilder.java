/*
 * Gives StringKeyedBuilder a concrete type. self() returns this, so chained setters return
 * DefaultStringKeyedBuilder.
 */
package com.apptimize;

class DefaultStringKeyedBuilder extends StringKeyedBuilder<DefaultStringKeyedBuilder> {
    protected DefaultStringKeyedBuilder(RecordType store) {
        super(store);
    }

    @Override
    protected DefaultStringKeyedBuilder self() {
        return this;
    }
}
