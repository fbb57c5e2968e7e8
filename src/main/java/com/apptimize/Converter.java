package com.apptimize;

import org.json.JSONException;

/**
 * Converts a value of type T to and from its serial form S (a JSON or number value).
 */
interface Converter<S, T> {
    S toSerial(T value);

    /**
     * May throw JSONException when the serial value has the wrong shape.
     */
    T fromSerial(S serial) throws JSONException;

    Class<S> getSerialType();

    Class<T> getType();
}
