/*
 * Forwards only activity start and stop callbacks to the lifecycle manager it was built with. The
 * other five lifecycle callbacks are accepted and do nothing.
 */
package com.apptimize;

import android.app.Activity;

class ActivityLifecycleListener implements ActivityListener {
  ActivityLifecycleListener(LifecycleManager manager) {
    this.manager = manager;
  }

  /**
   * Set once in the constructor; both forwarding callbacks send their activity to this manager.
   */
  final LifecycleManager manager;

  @Override public void onActivityStarted(Activity activity) {
    manager.handleActivityStarted(activity);
  }

  @Override public void onActivityStopped(Activity activity) {
    manager.handleActivityStopped(activity);
  }

  @Override public void onActivitySaveInstanceState(Activity activity) {
  }

  @Override public void onActivityResumed(Activity activity) {
  }

  @Override public void onActivityPaused(Activity activity) {
  }

  @Override public void onActivityDestroyed(Activity activity) {
  }

  @Override public void onActivityCreated(Activity activity) {
  }
}
