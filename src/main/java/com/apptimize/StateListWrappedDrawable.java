/*
 * Captures a StateListDrawable as state-set entries of wrapped drawables, and on unwrap rebuilds a
 * StateListDrawable from them. The constructor throws UnsupportedSdkException below API 29 before
 * touching the drawable.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * The wrapped form of a state-list drawable: its state sets, each with its wrapped drawable (API 29 and up).
 */
class StateListWrappedDrawable extends WrappedDrawable {
    private final DrawableInfo info;
    private final List<StateEntry> states;

    /**
     * The given list is filled and kept as this object's list rather than copied, so entries
     * already in it stay ahead of the new ones. The new entries keep the drawable's state order,
     * which unwrap replays so that state matching stays the same.
     */
    StateListWrappedDrawable(DrawableInfo info, StateListDrawable drawable, ArrayList<StateEntry> states)
            throws UnsupportedSdkException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            throw new UnsupportedSdkException(String.valueOf(Build.VERSION.SDK_INT));
        }
        for (int i = 0; i < drawable.getStateCount(); i++) {
            states.add(new StateEntry(drawable.getStateSet(i), DrawableWrapper.wrapDrawable(drawable.getStateDrawable(i))));
        }
        this.info = info;
        this.states = states;
    }

    @Override
    Drawable unwrap(Resources resources) {
        // Each unwrap builds a fresh drawable, and info is applied after all states have been
        // added.
        StateListDrawable drawable = new StateListDrawable();
        for (StateEntry entry : states) {
            drawable.addState(entry.stateSet, entry.drawable.unwrap(resources));
        }
        return info.applyTo(drawable);
    }

    /** One state set of a state list and its wrapped drawable. */
    static final class StateEntry {
        final int[] stateSet;
        final WrappedDrawable drawable;

        StateEntry(int[] stateSet, WrappedDrawable drawable) {
            this.stateSet = stateSet;
            this.drawable = drawable;
        }
    }
}
