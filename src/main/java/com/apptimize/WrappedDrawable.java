package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * A drawable taken apart into plain values (colour, bitmap, state list or none), from which an equal drawable can be made again.
 */
abstract class WrappedDrawable {
    /** Makes a drawable equal to the wrapped one (null for none). */
    abstract Drawable unwrap(Resources resources);
}
