package com.apptimize;

/**
 * Converts Number subclasses to Float
 */
public class FloatConverter implements Converter<Number, Float> {
  @Override public Number toNumber(Float value) {
    return value;
  }

  @Override public Float fromNumber(Number number) {
    return number.floatValue();
  }

  @Override public Class<Number> getSourceType() {
    return Number.class;
  }

  @Override public Class<Float> getTargetType() {
    return Float.class;
  }
}
