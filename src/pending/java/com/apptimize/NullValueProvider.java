package com.apptimize;

public class NullValueProvider implements ValueLookup {
    @Override
    public Object get(String key) {
        return null;
    }
}
