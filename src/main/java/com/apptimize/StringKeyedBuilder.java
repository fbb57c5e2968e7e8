/*
 * Builder for SessionRecordFactory that adds one name string, null until setName is called.
 * build() passes this builder to the factory's constructor.
 */
package com.apptimize;

public abstract class StringKeyedBuilder<T extends StringKeyedBuilder<T>> extends BaseBuilder<T, SessionRecordFactory> {
    private String name;

    public StringKeyedBuilder(RecordType recordType) {
        super(recordType);
    }

    public T setName(String name) {
        this.name = name;
        return self();
    }

    @Override
    public SessionRecordFactory build() {
        return new SessionRecordFactory(this);
    }

    String getName() {
        return name;
    }
}
