package com.apptimize;

/**
 * Converter for values that JSON holds as they are (booleans): the serial form is the value itself.
 */
final class IdentityConverter<T> implements Converter<T, T> {
    private final Class<T> type;

    private IdentityConverter(Class<T> type) {
        this.type = type;
    }

    /**
     * A new converter per call. Value and serial types are both the given class, so both
     * conversions return their argument unchanged.
     */
    static <T> IdentityConverter<T> forType(Class<T> type) {
        return new IdentityConverter<T>(type);
    }

    @Override
    public T toSerial(T value) {
        return value;
    }

    @Override
    public T fromSerial(T serial) {
        return serial;
    }

    @Override
    public Class<T> getSerialType() {
        return type;
    }

    @Override
    public Class<T> getType() {
        return type;
    }
}
