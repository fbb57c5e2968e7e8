package com.apptimize;

import java.io.IOException;

class IoExceptionWrapper {
  public static IOException wrap(Throwable t) {
    IOException ioe = new IOException(t);
    return ioe;
  }
}
