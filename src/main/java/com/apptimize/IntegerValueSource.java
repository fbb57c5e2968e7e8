package com.apptimize;

/**
 * A Integer value given by an override or a version-3 config entry.
 */
class IntegerValueSource extends OverrideValue {
    static final int KIND = 1;

    private final Integer value;

    IntegerValueSource(long id, Integer value) {
        super(id);
        this.value = value;
    }

    Integer getValue() {
        return value;
    }

    @Override
    int getKind() {
        return KIND;
    }

    @Override
    Object valueToJson() {
        // The Integer goes into JSON as it is, and a null value is returned as null.
        return value;
    }
}
