/*
 * Converts enum constants to and from their ordinal numbers for JSON, using an ordinal-to-constant
 * map built once in the constructor. Integer.MAX_VALUE stands for null in both directions. An
 * ordinal with no constant makes fromSerial throw a JSONException that names the enum class and
 * the number.
 */
package com.apptimize;

import java.util.HashMap;

import org.json.JSONException;

public class EnumOrdinalConverter<T extends Enum<?>> implements Converter<Number, T> {
    private static final int[] STRING_KEY = {88, 105, 117, 82, 46};

    private static final String ERROR_FORMAT = decode("");

    private Class<T> enumClass;
    private HashMap<Integer, T> ordinalMap;

    public EnumOrdinalConverter(Class<T> enumClass) {
        ordinalMap = new HashMap<Integer, T>();
        this.enumClass = enumClass;

        // Ordinals are unique within an enum, so each constant gets its own key. For an enum with
        // three constants, the keys are 0, 1 and 2.
        for (T value : enumClass.getEnumConstants()) {
            ordinalMap.put(value.ordinal(), value);
        }
    }

    // XOR-decodes an obfuscated string literal.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            chars[index] = (char) (chars[index] ^ STRING_KEY[index % STRING_KEY.length]);
        }
        return new String(chars).intern();
    }

    @Override
    public Number toSerial(T deserialized) {
        if (deserialized == null) {
            return Integer.MAX_VALUE;
        } else {
            return deserialized.ordinal();
        }
    }

    @Override
    public T fromSerial(Number serialized) throws JSONException {
        // Only a Number equal to the Integer sentinel means null. Other numbers are reduced with
        // intValue, so 2.7 looks up ordinal 2.
        if (serialized.equals(Integer.MAX_VALUE)) {
            return null;
        }

        if (ordinalMap.containsKey(serialized.intValue())) {
            return ordinalMap.get(serialized.intValue());
        } else {
            throw new JSONException(String.format(ERROR_FORMAT, enumClass, Integer.valueOf(serialized.intValue())));
        }
    }

    @Override
    public Class<Number> getSerialType() {
        return Number.class;
    }

    @Override
    public Class<T> getType() {
        return enumClass;
    }
}
