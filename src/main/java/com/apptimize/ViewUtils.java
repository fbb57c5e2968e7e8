package com.apptimize;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * View geometry helpers for the mirrored view tree.
 */
final class ViewUtils {
    private ViewUtils() {
    }

    /** The root (decor) view of an activity's window. */
    static View getRootView(Activity activity) {
        // The decor view is created on the first call if the window has none yet.
        return activity.getWindow().getDecorView();
    }

    /** What to add to a view's left and top to get its position on the screen. */
    static Point getScreenOffset(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Example: a view at left 10 and top 20 that sits at screen (110, 220) gives an offset of
        // (100, 200).
        return new Point(location[0] - view.getLeft(), location[1] - view.getTop());
    }

    /** The view's place in its parent's drawing order (0 for a root). */
    static int getZOrder(View view) {
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            // indexOfChild gives -1 if the parent no longer lists the view.
            return ((ViewGroup) parent).indexOfChild(view);
        }
        return 0;
    }
}
