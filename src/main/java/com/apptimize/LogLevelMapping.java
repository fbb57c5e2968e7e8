/*
 * Maps each LogLevel constant's ordinal to a fixed code, from VERBOSE as 1 up to ERROR as 5, in an
 * array sized to the enum. Each assignment catches NoSuchFieldError, so a constant absent at
 * runtime leaves its slot at 0.
 */
package com.apptimize;

class LogLevelMapping {
   static final int[] levelCodes = new int[ApptimizeOptions.LogLevel.values().length];

   static {
      try {
         levelCodes[ApptimizeOptions.LogLevel.VERBOSE.ordinal()] = 1;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         levelCodes[ApptimizeOptions.LogLevel.DEBUG.ordinal()] = 2;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         levelCodes[ApptimizeOptions.LogLevel.INFO.ordinal()] = 3;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         levelCodes[ApptimizeOptions.LogLevel.WARNING.ordinal()] = 4;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         levelCodes[ApptimizeOptions.LogLevel.ERROR.ordinal()] = 5;
      } catch (NoSuchFieldError ignored) {
      }
   }
}
