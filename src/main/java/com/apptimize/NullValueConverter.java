/*
 * Converts between NullableValue and JSON null: serializing always yields JSONObject.NULL, and
 * deserializing ignores its input and returns a fresh NullableValue.
 */
package com.apptimize;

import org.json.JSONObject;

public class NullValueConverter implements Converter<Object, NullableValue> {
    @Override
    public Object toSerial(final NullableValue value) {
        return JSONObject.NULL;
    }

    @Override
    public NullableValue fromSerial(final Object value) {
        return new NullableValue();
    }

    @Override
    public Class<Object> getSerialType() {
        return Object.class;
    }

    @Override
    public Class<NullableValue> getType() {
        return NullableValue.class;
    }
}
