/*
 * A HashMap that holds an error code and its details under two fixed keys. It also keeps both
 * values, and the reporter it was built with, as final fields. The map entries are filled in the
 * constructor, but callers can still change them later through the map methods.
 */
package com.apptimize;

import java.util.HashMap;

class ErrorPayload extends HashMap<String, Object> {
    private static final String[] errorKeys = new String[] {
            decode(""),
            decode("")
    };
    final String errorCode;
    final String details;
    final ErrorReporter eventManager;

    // XOR-decodes an obfuscated string literal.
    private static String decode(String s) {
        // Uses the same position-modulo-5 XOR scheme as the other decoders, with a different set
        // of five keys.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 30;
                    break;
                case 1:
                    key = 83;
                    break;
                case 2:
                    key = 39;
                    break;
                case 3:
                    key = 52;
                    break;
                default:
                    key = 106;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    ErrorPayload(ErrorReporter events, String errorCode, String details) {
        this.eventManager = events;
        this.errorCode = errorCode;
        this.details = details;
        final boolean flag = ApptimizeLog.enabled;
        // Both values are stored even when null, because HashMap accepts null values.
        put(errorKeys[0], this.errorCode);
        put(errorKeys[1], this.details);
        if (flag) {
            Describable.flag = !Describable.flag;
        }
    }
}
