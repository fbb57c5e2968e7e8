/*
 * Registers a text binding for SearchView with a PropertyRegistry, pairing a decoded property name
 * with a CharSequence method looked up by a decoded name.
 */
package com.apptimize;

import android.os.Build;
import android.widget.SearchView;

public class SearchViewHelper {
    /**
     * Index 0 is the binding name, index 1 the SearchView method name.
     */
    private static final String[] strings;

    static {
        String s0 = decode("");
        String s1 = decode("");
        strings = new String[]{s0, s1};
    }

    // Strings are stored XOR-masked with a five-value key.
    private static String decode(final String s) {
        final char[] chars = s.toCharArray();
        // The key cycles with position, e.g. index 7 gives 7 % 5 = 2 and uses that case's key;
        // running decode twice restores the input since XOR is its own inverse.
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 63;
                    break;
                case 1:
                    key = 102;
                    break;
                case 2:
                    key = 68;
                    break;
                case 3:
                    key = 34;
                    break;
                default:
                    key = 85;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns the canonical pooled instance of the decoded text.
        return new String(chars).intern();
    }

    public static void register(final PropertyRegistry propertyRegistry) {
        // On devices below API 16 nothing is registered, so the binding simply does not exist
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            propertyRegistry.add(
                    BindingFactory.create(
                            strings[0],
                            BindingType.TEXT,
                            new CharSequenceConverter(),
                            MethodLookup.find(SearchView.class, CharSequence.class,
                                    strings[1])));
        }
    }
}
