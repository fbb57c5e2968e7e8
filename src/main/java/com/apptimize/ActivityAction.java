package com.apptimize;

import android.app.Activity;

/**
 * An action that ActivityDispatcher runs against the current Activity; the tracer names it by its trace label.
 */
abstract class ActivityAction {
    abstract void run(Activity activity);

    /**
     * An anonymous subclass has no simple name, so it should override this to get a label.
     */
    String traceLabel() {
        return getClass().getSimpleName();
    }
}
