/*
 * Keeps a colour drawable as its colour value plus DrawableInfo; unwrap builds a new ColorDrawable
 * of that colour and returns what the info's applyTo gives back.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/**
 * The wrapped form of a colour drawable: its colour.
 */
class ColorWrappedDrawable extends WrappedDrawable {
    private final DrawableInfo info;
    private final int color;

    ColorWrappedDrawable(DrawableInfo info, int color) {
        this.info = info;
        this.color = color;
    }

    @Override
    Drawable unwrap(Resources resources) {
        return info.applyTo(new ColorDrawable(color));
    }
}
