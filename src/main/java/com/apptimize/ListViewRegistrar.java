/*
 * Adds one boolean property for AbsListView to a PropertyRegistry. It is a VALUE binding that
 * passes values through an identity converter for Boolean. Its accessor is found by MethodLookup
 * under a decoded method name.
 */
package com.apptimize;

import android.widget.AbsListView;

public class ListViewRegistrar {
    /**
     * Entry 0 names the binding and entry 1 names the AbsListView method; both are decoded when
     * the class loads.
     */
    private static final String[] STRINGS = {decode(""), decode("")};

    public static void register(final PropertyRegistry registry) {
        registry.add(BindingFactory.create(STRINGS[0], BindingType.VALUE, IdentityConverter.forType(Boolean.class),
                MethodLookup.find(AbsListView.class, boolean.class, STRINGS[1])));
    }

    // Reverses the XOR obfuscation of string constants.
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int mask;
            // The mask cycles with period five over character positions; for example, index 4 uses
            // the default mask 88.
            switch (i % 5) {
                case 0:
                    mask = 70;
                    break;
                case 1:
                    mask = 78;
                    break;
                case 2:
                    mask = 112;
                    break;
                case 3:
                    mask = 61;
                    break;
                default:
                    mask = 88;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
