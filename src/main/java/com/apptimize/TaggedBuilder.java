/*
 * Builder for SessionIdRecordFactory that adds one label string, null until setLabel is called.
 * build() passes this builder to the factory's constructor.
 */
package com.apptimize;

public abstract class TaggedBuilder<T extends TaggedBuilder<T>> extends BaseBuilder<T, SessionIdRecordFactory> {
    private String label;

    public TaggedBuilder(RecordType recordType) {
        super(recordType);
    }

    public T setLabel(String label) {
        this.label = label;
        return self();
    }

    @Override
    public SessionIdRecordFactory build() {
        return new SessionIdRecordFactory(this);
    }

    String getLabel() {
        return label;
    }
}
