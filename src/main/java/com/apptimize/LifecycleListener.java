/*
 * Drives an ExperimentManager from foreground events. Pausing flushes the event log, stops the
 * registry and decrements the pending count; starting and resuming restart the event log and
 * increment it. Resuming may also refresh experiments. Every handler does nothing once the
 * manager's shutdown flag is set.
 */
package com.apptimize;

import android.app.Activity;

import java.util.Collections;

class LifecycleListener
implements ForegroundListener {
    final ExperimentManager manager;

    LifecycleListener(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void onPaused() {
        if (this.manager.shutdown) {
            return;
        }
        this.manager.eventLog.flush();
        this.manager.registry.stop();
        this.manager.updatePendingCount(-1);
    }

    @Override
    public void onResumed(Activity activity) {
        if (this.manager.shutdown) {
            return;
        }
        this.manager.eventLog.start();
        // The refresh with empty maps runs when sending is disabled or AppEnvironment reports the
        // activity as explicitly enabled.
        if (!this.manager.sendEnabled || AppEnvironment.isExplicitlyEnabled(activity)) {
            this.manager.refreshExperiments(Collections.emptyMap(), Collections.emptyMap());
        }
        this.manager.updatePendingCount(1);
    }

    @Override
    public void onStarted(Activity activity) {
        if (this.manager.shutdown) {
            return;
        }
        this.manager.eventLog.start();
        this.manager.updatePendingCount(1);
    }
}
