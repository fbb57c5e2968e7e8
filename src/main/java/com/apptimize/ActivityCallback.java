/*
 * Declares callbacks for a general ready event and a per-activity ready event.
 */
package com.apptimize;

import android.app.Activity;

public interface ActivityCallback
{
    void onReady();

    void onActivityReady(Activity activity);
}
