/*
 * Exposes only the horizontal bits of a TextView's gravity as an integer property. getValue masks
 * the current gravity with Gravity.HORIZONTAL_GRAVITY_MASK. setValue goes through
 * GravityProperty.setGravityBits, which keeps every bit outside that mask and replaces only the
 * horizontal ones.
 */
package com.apptimize;

import android.view.Gravity;
import android.widget.TextView;

import java.lang.reflect.Method;

class HorizontalGravityProperty extends GravityProperty {
    private static final String METHOD_NAME = decode("");

    @Override
    public Class<TextView> getViewClass() {
        return TextView.class;
    }

    @Override
    public Method getMethod() throws NoSuchMethodException {
        // Throws NoSuchMethodException if TextView has no public method of this decoded name that
        // takes one int.
        return TextView.class.getMethod(METHOD_NAME, int.class);
    }

    @Override
    public void setValue(final TextView view, final Integer value) {
        // Any bits of value outside the horizontal mask are discarded.
        setGravityBits(view, value, Gravity.HORIZONTAL_GRAVITY_MASK);
    }

    @Override
    public Integer getValue(final TextView view) {
        return view.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    // Reverses the XOR obfuscation of string constants.
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int mask;
            // The mask cycles with period five over character positions; for example, index 6
            // gives 6 % 5 = 1, so mask 100.
            switch (i % 5) {
                case 0:
                    mask = 98;
                    break;
                case 1:
                    mask = 100;
                    break;
                case 2:
                    mask = 16;
                    break;
                case 3:
                    mask = 95;
                    break;
                default:
                    mask = 12;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
