package com.apptimize;

import android.app.Activity;

/**
 * Told by ActivityLifecycleTracker when the app comes to the foreground (started, or resumed from the background)
 * and when it goes to the background.
 */
interface ForegroundListener {
    void onStarted(Activity activity);

    void onResumed(Activity activity);

    /**
     * Called when the app goes to the background. No activity is passed.
     */
    void onPaused();
}
