package com.apptimize;

import org.json.JSONObject;

public class NullValueConverter implements Converter<Object, NullableValue> {
    @Override
    public Object toJsonValue(final NullableValue value) {
        return JSONObject.NULL;
    }

    @Override
    public NullableValue fromJsonValue(final Object value) {
        return new NullableValue();
    }

    @Override
    public Class<Object> getJsonClass() {
        return Object.class;
    }

    @Override
    public Class<NullableValue> getValueClass() {
        return NullableValue.class;
    }
}
