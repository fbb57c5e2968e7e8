/*
 * Parses a decimal string into a Long; Long.valueOf throws NumberFormatException on null or
 * malformed input.
 */
package com.apptimize;

final class LongParser implements JsonParser<Long> {

    @Override
    public Long parse(final String value) {
        return Long.valueOf(value);
    }
}
