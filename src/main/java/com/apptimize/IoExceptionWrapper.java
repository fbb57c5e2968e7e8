/*
 * Wraps any throwable as the cause of a new IOException.
 */
package com.apptimize;

import java.io.IOException;

class IoExceptionWrapper {
  public static IOException wrap(Throwable t) {
    return new IOException(t);
  }
}
