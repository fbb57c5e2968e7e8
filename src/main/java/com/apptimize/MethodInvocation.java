/*
 * Captures one reflective call (method, target, result and arguments) and on get logs the method
 * under a fixed key, then passes the whole call to ApptimizeBootstrap.dispatchToListeners and
 * returns its answer.
 */
package com.apptimize;

import java.lang.reflect.Method;

final class MethodInvocation extends ValueSource {
    final Method method;
    final Object thisObj;
    final Object result;
    final Object[] args;
    /**
     * Decoded once at class load and shared by all instances as the logging key.
     */
    private static final String lookupKey = decode("");

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            // The key repeats every five characters: index 7 gives 7 % 5 = 2, so that character is
            // XORed with 45.
            switch (index % 5) {
                case 0:
                    mask = 82;
                    break;
                case 1:
                    mask = 49;
                    break;
                case 2:
                    mask = 45;
                    break;
                case 3:
                    mask = 100;
                    break;
                default:
                    mask = 92;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    MethodInvocation(Method method, Object thisObj, Object result, Object[] args) {
        this.method = method;
        this.thisObj = thisObj;
        this.result = result;
        this.args = args;
    }
    @Override
    public Object get() {
        // Logging comes first, so the call is recorded even if dispatch throws.
        Analytics.logValue(lookupKey, method);
        return ApptimizeBootstrap.dispatchToListeners(thisObj, method, result, args);
    }
}
