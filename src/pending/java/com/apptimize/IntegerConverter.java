package com.apptimize;

/**
 * Converts Number subclasses to Integer
 */
public class IntegerConverter implements Converter<Number, Integer> {
  @Override public Number toNumber(Integer value) {
    return value;
  }

  @Override public Integer fromNumber(Number number) {
    return number.intValue();
  }

  @Override public Class<Number> getSourceType() {
    return Number.class;
  }

  @Override public Class<Integer> getTargetType() {
    return Integer.class;
  }
}
