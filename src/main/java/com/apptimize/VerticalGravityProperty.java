/*
 * Exposes only the vertical bits of a TextView's gravity as an integer property. getValue masks
 * the current gravity with Gravity.VERTICAL_GRAVITY_MASK. setValue goes through
 * GravityProperty.setGravityBits, which keeps every bit outside that mask and replaces only the
 * vertical ones.
 */
package com.apptimize;

import android.view.Gravity;
import android.widget.TextView;

import java.lang.reflect.Method;

class VerticalGravityProperty extends GravityProperty {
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
        // Any bits of value outside the vertical mask are discarded.
        setGravityBits(view, value, Gravity.VERTICAL_GRAVITY_MASK);
    }

    @Override
    public Integer getValue(final TextView view) {
        return view.getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
    }

    // Reverses the XOR obfuscation of string constants.
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int mask;
            // The mask cycles with period five over character positions; for example, index 5
            // wraps to 0 and uses mask 52.
            switch (i % 5) {
                case 0:
                    mask = 52;
                    break;
                case 1:
                    mask = 63;
                    break;
                case 2:
                    mask = 78;
                    break;
                case 3:
                    mask = 10;
                    break;
                default:
                    mask = 68;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
