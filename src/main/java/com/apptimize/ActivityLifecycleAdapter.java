/*
 * Adapts an activity callback so that each run forwards the given activity, with the stored
 * tracker, to SessionTracker.sendScreen.
 */
package com.apptimize;

import android.app.Activity;

class ActivityLifecycleAdapter extends ActivityAction {
   final SessionTracker sessionTracker;

   ActivityLifecycleAdapter(SessionTracker tracker) {
      this.sessionTracker = tracker;
   }

   @Override
   public void run(Activity activity) {
      SessionTracker.sendScreen(this.sessionTracker, activity);
   }
}
