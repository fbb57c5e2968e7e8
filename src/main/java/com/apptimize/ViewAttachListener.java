/*
 * Forwards view binding events to the screen tracker. A bound view is attached as a fragment view
 * with its value holder, and unbinding detaches by the value holder alone.
 */
package com.apptimize;

import android.view.View;

class ViewAttachListener implements ViewListener {
  ViewAttachListener(ScreenTracker screenTracker) {
    this.screenTracker = screenTracker;
  }

  final ScreenTracker screenTracker;

  @Override public void onViewBound(ValueHolder valueHolder, View view) {
    screenTracker.attachFragmentView(valueHolder, view);
  }

  @Override public void onViewUnbound(ValueHolder valueHolder) {
    screenTracker.detachFragment(valueHolder);
  }
}
