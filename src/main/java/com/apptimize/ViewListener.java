package com.apptimize;

import android.view.View;

/**
 * Told when the view of a fragment or other hooked object is bound (created) and unbound (destroyed).
 */
interface ViewListener {
    void onViewBound(ValueHolder holder, View view);

    /**
     * Unbinding gets only the holder, not the view.
     */
    void onViewUnbound(ValueHolder holder);
}
