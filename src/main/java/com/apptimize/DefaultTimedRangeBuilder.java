/*
 * Gives TimedRangeBuilder a concrete type. self() returns this, so chained setters return
 * DefaultTimedRangeBuilder.
 */
package com.apptimize;

class DefaultTimedRangeBuilder extends TimedRangeBuilder<DefaultTimedRangeBuilder> {
    protected DefaultTimedRangeBuilder(RecordType store) {
        super(store);
    }

    @Override
    protected DefaultTimedRangeBuilder self() {
        return this;
    }
}
