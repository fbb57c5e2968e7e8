package com.apptimize;

import android.app.Activity;

/**
 * Suspends the dashboard socket while the app is in the background and resumes it in the foreground.
 */
class DashboardSuspender implements ForegroundListener {
    final EventReportingClient owner;

    DashboardSuspender(EventReportingClient owner) {
        this.owner = owner;
    }

    @Override
    public void onStarted(Activity activity) {
        // onStarted and onResumed both clear the suspension, so either one alone resumes the
        // socket.
        owner.setSuspended(false);
    }

    @Override
    public void onResumed(Activity activity) {
        owner.setSuspended(false);
    }

    @Override
    public void onPaused() {
        owner.setSuspended(true);
    }
}
