package com.apptimize;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;

/**
 * The state every drawable has (bounds, state set, level), kept with a wrapped drawable and given back to the drawable made from it.
 */
final class DrawableInfo {
    private final Rect bounds;
    private final int[] state;
    private final int level;

    private DrawableInfo(Rect bounds, int[] state, int level) {
        this.bounds = bounds;
        this.state = state;
        this.level = level;
    }

    static DrawableInfo of(Drawable drawable) {
        // copyBounds returns a new Rect and the state array is cloned, so later changes to the
        // source drawable do not alter what is kept.
        return new DrawableInfo(drawable.copyBounds(), drawable.getState().clone(), drawable.getLevel());
    }

    /** The drawable inside any framework wrapper drawables (API 23 and up), else the drawable itself. */
    static Drawable unwrap(Drawable drawable) {
        Drawable current = drawable;
        // SDK_INT is checked first so DrawableWrapper, added in API 23, is never touched on older
        // devices. A wrapper with no inner drawable ends the loop and is returned itself.
        while (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && current instanceof android.graphics.drawable.DrawableWrapper
                && ((android.graphics.drawable.DrawableWrapper) current).getDrawable() != null) {
            current = ((android.graphics.drawable.DrawableWrapper) current).getDrawable();
        }
        return current;
    }

    /** Gives a drawable this state and returns it. */
    Drawable applyTo(Drawable drawable) {
        drawable.setBounds(bounds);
        drawable.setState(state);
        drawable.setLevel(level);
        return drawable;
    }
}
