/*
 * Gives AnnotatedBuilder a concrete type. self() returns this, so chained setters return
 * DefaultAnnotatedBuilder.
 */
package com.apptimize;

class DefaultAnnotatedBuilder extends AnnotatedBuilder<DefaultAnnotatedBuilder> {
    protected DefaultAnnotatedBuilder(RecordType store) {
        super(store);
    }

    @Override
    protected DefaultAnnotatedBuilder self() {
        return this;
    }
}
