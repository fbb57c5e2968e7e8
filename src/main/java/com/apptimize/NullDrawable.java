package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * The wrapped form of no drawable.
 */
class NullDrawable extends WrappedDrawable {
    @Override
    Drawable unwrap(Resources resources) {
        // Always null, whatever resources are given, including null.
        return null;
    }
}
