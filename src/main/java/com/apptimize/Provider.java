/*
 * Generic supplier: get returns a value of type E, takes no arguments and declares no checked
 * exceptions.
 */
package com.apptimize;

public interface Provider<E> {
  E get();
}
