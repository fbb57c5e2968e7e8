/*
 * Gives IdFilterBuilder a concrete type. self() returns this, so chained setters return
 * DefaultIdFilterBuilder.
 */
package com.apptimize;

class DefaultIdFilterBuilder extends IdFilterBuilder<DefaultIdFilterBuilder> {
    protected DefaultIdFilterBuilder(RecordType store) {
        super(store);
    }

    @Override
    protected DefaultIdFilterBuilder self() {
        return this;
    }
}
