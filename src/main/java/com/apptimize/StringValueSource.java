package com.apptimize;

/**
 * A String value given by an override or a version-3 config entry.
 */
class StringValueSource extends OverrideValue {
    static final int KIND = 0;

    private final String value;

    StringValueSource(long id, String value) {
        super(id);
        this.value = value;
    }

    String getValue() {
        return value;
    }

    /**
     * Kind 0 marks String values, the same tag StringSetting uses.
     */
    @Override
    int getKind() {
        return KIND;
    }

    /**
     * The string goes into JSON as it is; a null value stays null.
     */
    @Override
    Object valueToJson() {
        return value;
    }
}
