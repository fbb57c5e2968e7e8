package com.apptimize;

import android.app.Activity;

/**
 * Receives the lifecycle events of the app's activities, from the framework callbacks or from the activity hooks.
 */
interface ActivityListener {
    /**
     * Each event names the activity it concerns. An implementation may leave any of them empty, as
     * ActivityEventListener does.
     */
    void onActivityCreated(Activity activity);

    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivitySaveInstanceState(Activity activity);

    void onActivityDestroyed(Activity activity);
}
