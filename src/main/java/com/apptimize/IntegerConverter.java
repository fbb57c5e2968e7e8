/*
 * Converts between Integer and a Number serial form; fromSerial uses intValue, so a Double 3.9
 * becomes 3 and a Long outside int range is truncated.
 */
package com.apptimize;

/**
 * Converts Number subclasses to Integer
 */
public class IntegerConverter implements Converter<Number, Integer> {
  @Override public Number toSerial(Integer value) {
    return value;
  }

  @Override public Integer fromSerial(Number number) {
    return number.intValue();
  }

  @Override public Class<Number> getSerialType() {
    return Number.class;
  }

  @Override public Class<Integer> getType() {
    return Integer.class;
  }
}
