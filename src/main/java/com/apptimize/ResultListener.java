/*
 * Declares a generic single-method listener that receives one result of type T.
 */
package com.apptimize;

public interface ResultListener<T> {

    void onResult(T result);
}
