/*
 * Holds the bitmap taken from a bitmap drawable together with its DrawableInfo, so unwrap can
 * later rebuild a drawable from them.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * The wrapped form of a bitmap drawable: its bitmap.
 */
class BitmapWrappedDrawable extends WrappedDrawable {
    private final DrawableInfo info;
    private final Bitmap bitmap;

    BitmapWrappedDrawable(DrawableInfo info, BitmapDrawable drawable) {
        this.info = info;
        this.bitmap = drawable.getBitmap();
    }

    @Override
    Drawable unwrap(Resources resources) {
        // Each call builds a new BitmapDrawable that shares the held bitmap, and returns whatever
        // the info's applyTo gives back.
        return info.applyTo(new BitmapDrawable(resources, bitmap));
    }
}
