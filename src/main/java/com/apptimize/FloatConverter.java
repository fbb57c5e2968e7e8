/*
 * Converts between Float and a Number serial form: toSerial passes the Float through unchanged,
 * and fromSerial narrows any Number with floatValue.
 */
package com.apptimize;

/**
 * Converts Number subclasses to Float
 */
public class FloatConverter implements Converter<Number, Float> {
  @Override public Number toSerial(Float value) {
    return value;
  }

  @Override public Float fromSerial(Number number) {
    return number.floatValue();
  }

  @Override public Class<Number> getSerialType() {
    return Number.class;
  }

  @Override public Class<Float> getType() {
    return Float.class;
  }
}
