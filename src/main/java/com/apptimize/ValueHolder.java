/*
 * Wraps one object and delegates equals and hashCode to it, so both calls need a non-null value.
 */
package com.apptimize;

public class ValueHolder {
    private Object value;

    private ValueHolder(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }


    @Override
    public boolean equals(Object obj) {

        return obj instanceof ValueHolder &&
            value.equals(((ValueHolder)obj).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
