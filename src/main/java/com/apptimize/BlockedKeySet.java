/*
 * A string set that, once constructed, holds the entries of a two-element static table; the table
 * is built once by the static initializer when the class loads.
 */
package com.apptimize;

import java.util.HashSet;

final class BlockedKeySet extends HashSet<String> {
    BlockedKeySet() {
        // A HashSet keeps no insertion order, so adding index 1 before index 0 has no effect, and
        // if both entries are equal the set holds one element.
        this.add(strings[1]);
        this.add(strings[0]);
    }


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
                // The key repeats every five chars; for example, position 7 gives 7 % 5 = 2 and so
                // key 70.
                switch (pos % 5) {
                    case 0:
                        key = 18;
                        break;
                    case 1:
                        key = 92;
                        break;
                    case 2:
                        key = 70;
                        break;
                    case 3:
                        key = 42;
                        break;
                    default:
                        key = 64;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
                pos++;
            }
            // Interning makes each decoded entry the same instance as any equal interned string.
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
}
