package com.apptimize;

import java.lang.reflect.Method;

/**
 * Reads and writes one property of a view class, and names the setter method that changes it.
 */
interface ViewProperty<V, W> {
    Class<W> getViewClass();

    /**
     * The setter that changes the property. It throws when the view class lacks it.
     */
    Method getMethod() throws NoSuchMethodException;

    void setValue(W view, V value) throws BindingException;

    V getValue(W view) throws BindingException;
}
