package com.apptimize;

/**
 * Converter for values that JSON holds as they are (booleans): the serial form is the value itself.
 */
final class BooleanConverter<T> implements Converter<T, T> {
    private final Class<T> type;

    private BooleanConverter(Class<T> type) {
        this.type = type;
    }

    static <T> BooleanConverter<T> forType(Class<T> type) {
        return new BooleanConverter<T>(type);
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
