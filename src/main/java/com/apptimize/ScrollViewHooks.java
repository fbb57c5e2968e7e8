/*
 * Adds one boolean property binding for ScrollView to a PropertyRegistry.
 */
package com.apptimize;

import android.widget.ScrollView;

public class ScrollViewHooks {
        /**
         * Creates a VIEW_PROPERTY binding named strings[0], whose Boolean values go through an
         * identity converter and whose accessor is found by MethodLookup on ScrollView with the
         * primitive boolean type and the name strings[1]. The static initializer runs before this
         * static method can execute, so the table is filled by then.
         */
        public static void register(final PropertyRegistry registry) {
        registry.add(BindingFactory.create(strings[0], BindingType.VIEW_PROPERTY, IdentityConverter.forType(Boolean.class), MethodLookup.find(ScrollView.class, Boolean.TYPE, strings[1])));
    }

        /**
         * Holds the two names used by register; it is filled only by the static block below.
         */
        private static final String[] strings;

    // Decodes the string table: each char is XORed with a key chosen by its position
    static {
        String[] encoded = {"", ""};
        String[] decoded = new String[2];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int pos = 0;
            while (pos < chars.length) {
                int key;
                // The keys cycle by position modulo 5, and XOR is its own inverse, so the same
                // keys reverse the transform.
                switch (pos % 5) {
                    case 0:
                        key = 82;
                        break;
                    case 1:
                        key = 83;
                        break;
                    case 2:
                        key = 86;
                        break;
                    case 3:
                        key = 36;
                        break;
                    default:
                        key = 112;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
                pos++;
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
}
