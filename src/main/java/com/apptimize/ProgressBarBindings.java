/*
 * Adds three ProgressBar property bindings to the given registry: two integer properties use
 * IntegerConverter and one boolean property uses an identity converter. Each binding pairs a
 * constant name with a ProgressBar method that MethodLookup.find locates by name and parameter
 * type.
 */
package com.apptimize;

import android.widget.ProgressBar;

/**
 * Registers the property bindings of <code>ProgressBar</code>.
 */
@SuppressWarnings("unused") public class ProgressBarBindings {

  /**
   * Built once at class load. Entries 0, 4 and 5 are the first argument to BindingFactory.create,
   * and entries 2, 1 and 3 are the method names looked up on ProgressBar.
   */
  private static final String[] decodedNames = new String[] { decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };

  // Undoes the XOR masking applied to the string constants.
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    int i = 0;
    while (i < chars.length) {
      int key;
      switch (i % 5) {
        case 0:
          key = 99;
          break;
        case 1:
          key = 87;
          break;
        case 2:
          key = 15;
          break;
        case 3:
          key = 6;
          break;
        default:
          key = 31;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
      i++;
    }
    return new String(chars).intern();
  }

  /**
   * Each call adds three more bindings to the registry. Every lookup must find its method on
   * ProgressBar for the matching parameter type, int or boolean.
   */
  public static void registerProgressBarBindings(PropertyRegistry registry) {
    registry.add(BindingFactory.create(decodedNames[0], BindingType.INTEGER, new IntegerConverter(), MethodLookup.find(ProgressBar.class, int.class, decodedNames[2])));
    registry.add(BindingFactory.create(decodedNames[4], BindingType.INTEGER, new IntegerConverter(), MethodLookup.find(ProgressBar.class, int.class, decodedNames[1])));
    registry.add(BindingFactory.create(decodedNames[5], BindingType.BOOLEAN, IdentityConverter.forType(Boolean.class), MethodLookup.find(ProgressBar.class, boolean.class, decodedNames[3])));
  }
}
