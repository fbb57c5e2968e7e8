/*
 * Gives TimedBuilder a concrete type. self() returns this, so chained setters return
 * DefaultTimedBuilder.
 */
package com.apptimize;

class DefaultTimedBuilder extends TimedBuilder<DefaultTimedBuilder> {
    protected DefaultTimedBuilder(RecordType store) {
        super(store);
    }

    @Override
    protected DefaultTimedBuilder self() {
        return this;
    }
}
