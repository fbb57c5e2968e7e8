/*
 * Relays every Android activity lifecycle callback to the listeners held by an ActivityObserver,
 * calling each listener in the order its listener collection iterates. Each of the seven callbacks
 * follows the same pattern: it reads HookActivityCallbacks.dispatchStopped once, then walks
 * observer.listeners and calls the matching listener method. A nonzero flag ends dispatch after
 * the first listener, and an empty collection means the event goes nowhere.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Iterator;

class ActivityLifecycleForwarder implements Application.ActivityLifecycleCallbacks {
  /**
   * Shared with the observer rather than copied, so listeners added to or removed from
   * observer.listeners affect the next callback.
   */
  final ActivityObserver observer;

  ActivityLifecycleForwarder(ActivityObserver observer) {
    this.observer = observer;
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    // Read once before the loop, so a change to the static flag while listeners run does not alter
    // this dispatch.
    int dispatchStopped = HookActivityCallbacks.dispatchStopped;

    Iterator<ActivityListener> it = observer.listeners.iterator();
    while (it.hasNext()) {
      ActivityListener listener = it.next();
      // The saved-instance Bundle is not passed on; listeners receive only the activity.
      listener.onActivityCreated(activity);
      // When the flag is nonzero only the first listener hears the event; with zero every listener
      // does, unless one throws, which ends the loop for the rest.
      if (dispatchStopped != 0) {
        break;
      }
    }

  }

  @Override
  public void onActivityStarted(Activity activity) {
    int dispatchStopped = HookActivityCallbacks.dispatchStopped;

    Iterator<ActivityListener> it = observer.listeners.iterator();
    while (it.hasNext()) {
      ActivityListener listener = it.next();
      listener.onActivityStarted(activity);
      if (dispatchStopped != 0) {
        break;
      }
    }
  }

  @Override
  public void onActivityResumed(Activity activity) {
    int dispatchStopped = HookActivityCallbacks.dispatchStopped;

    Iterator<ActivityListener> it = observer.listeners.iterator();
    while (it.hasNext()) {
      ActivityListener listener = it.next();
      listener.onActivityResumed(activity);
      if (dispatchStopped != 0) {
        break;
      }
    }
  }

  @Override
  public void onActivityPaused(Activity activity) {
    int dispatchStopped = HookActivityCallbacks.dispatchStopped;

    Iterator<ActivityListener> it = observer.listeners.iterator();
    while (it.hasNext()) {
      ActivityListener listener = it.next();
      listener.onActivityPaused(activity);
      if (dispatchStopped != 0) {
        break;
      }
    }
  }

  @Override
  public void onActivityStopped(Activity activity) {
    int dispatchStopped = HookActivityCallbacks.dispatchStopped;

    Iterator<ActivityListener> it = observer.listeners.iterator();
    while (it.hasNext()) {
      ActivityListener listener = it.next();
      listener.onActivityStopped(activity);
      if (dispatchStopped != 0) {
        break;
      }
    }
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    int dispatchStopped = HookActivityCallbacks.dispatchStopped;

    Iterator<ActivityListener> it = observer.listeners.iterator();
    while (it.hasNext()) {
      ActivityListener listener = it.next();
      // As in onActivityCreated, outState is dropped and only the activity reaches listeners.
      listener.onActivitySaveInstanceState(activity);
      if (dispatchStopped != 0) {
        break;
      }
    }

  }

  @Override
  public void onActivityDestroyed(Activity activity) {
    int dispatchStopped = HookActivityCallbacks.dispatchStopped;

    Iterator<ActivityListener> it = observer.listeners.iterator();
    while (it.hasNext()) {
      ActivityListener listener = it.next();
      listener.onActivityDestroyed(activity);
      if (dispatchStopped != 0) {
        break;
      }
    }
  }
}
