package com.apptimize;

/**
 * A Double value given by an override or a version-3 config entry.
 */
class DoubleValueSource extends OverrideValue {
    /**
     * getKind reports this code, which marks Double value sources.
     */
    static final int KIND = 2;

    private final Double value;

    DoubleValueSource(long id, Double value) {
        super(id);
        this.value = value;
    }

    Double getValue() {
        return value;
    }

    @Override
    int getKind() {
        return KIND;
    }

    @Override
    Object valueToJson() {
        // The Double itself is the JSON value, with no wrapping.
        return value;
    }
}
