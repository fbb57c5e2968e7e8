package com.apptimize;

import android.app.Activity;

/**
 * A source of activity lifecycle events: takes ActivityListener2s, hooks single activities, and forwards event data.
 */
interface ActivityCallbacks {
    void addListener(ActivityListener listener);

    /**
     * Sources that already report every activity may ignore this call.
     */
    void hookActivity(Activity activity);

    void forwardEvent(EventRecord message);
}
