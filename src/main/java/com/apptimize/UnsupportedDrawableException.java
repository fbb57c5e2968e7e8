package com.apptimize;

import android.graphics.drawable.Drawable;

/**
 * A drawable of a kind that cannot be wrapped.
 */
class UnsupportedDrawableException extends RuntimeException {
    UnsupportedDrawableException(Drawable drawable) {
        // The message is the drawable's class name; a null drawable throws NullPointerException
        // here.
        super(drawable.getClass().getName());
    }
}
