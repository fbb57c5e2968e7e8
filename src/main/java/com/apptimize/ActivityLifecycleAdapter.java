package com.apptimize;

import android.app.Activity;

class ActivityLifecycleAdapter extends ActivityListener {
   final SessionTracker sessionTracker;

   ActivityLifecycleAdapter(SessionTracker tracker) {
      this.sessionTracker = tracker;
   }

   @Override
   public void onActivityResumed(Activity activity) {
      SessionTracker.access$100(this.sessionTracker, activity);
   }
}
