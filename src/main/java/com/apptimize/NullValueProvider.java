/*
 * ValueLookup that returns null for every key it is given.
 */
package com.apptimize;

public class NullValueProvider implements ValueLookup {
    @Override
    public Object lookup(String key) {
        return null;
    }
}
