package com.apptimize;

import android.widget.TextView;

/**
 * ViewProperty implementations that read and set one portion of the gravity value of a TextView.
 */
public abstract class GravityProperty implements ViewProperty<Integer, TextView> {
    public static final GravityProperty HORIZONTAL = new HorizontalGravityProperty();
    public static final GravityProperty VERTICAL = new VerticalGravityProperty();

    static void setGravityBits(final TextView view, final int bits, final int mask) {
        view.setGravity((view.getGravity() & ~mask) | (bits & mask));
    }
}
