package com.apptimize;

/**
 * A Long value given by an override or a version-3 config entry.
 */
class LongValueSource extends OverrideValue {
    static final int KIND = 3;

    private final Long value;

    LongValueSource(long id, Long value) {
        super(id);
        this.value = value;
    }

    Long getValue() {
        return value;
    }

    @Override
    int getKind() {
        return KIND;
    }

    /**
     * Returns the Long as it is, null included; KIND 3 matches LongSetting.KIND.
     */
    @Override
    Object valueToJson() {
        return value;
    }
}
