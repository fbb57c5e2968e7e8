package com.apptimize;

/**
 * Converter between a view's CharSequence text and its JSON string form.
 */
class CharSequenceConverter implements Converter<String, CharSequence> {
    @Override
    public String toSerial(CharSequence value) {
        // Spans and styling are lost; only the characters are kept.
        return value.toString();
    }

    @Override
    public CharSequence fromSerial(String serial) {
        // A String is already a CharSequence, so it is returned as is.
        return serial;
    }

    @Override
    public Class<String> getSerialType() {
        return String.class;
    }

    @Override
    public Class<CharSequence> getType() {
        return CharSequence.class;
    }
}
