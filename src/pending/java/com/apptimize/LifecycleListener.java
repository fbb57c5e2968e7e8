package com.apptimize;

import android.app.Activity;

import java.util.Collections;

class LifecycleListener
implements LifecycleListener2 {
    final ExperimentManager2 manager;

    LifecycleListener(ExperimentManager2 manager) {
        this.manager = manager;
    }

    @Override
    public void onAppBackgrounded() {
        if (this.manager.shutdown) {
            return;
        }
        this.manager.eventLog.flush();
        this.manager.requestSender.stop();
        ExperimentManager2.handleLifecycle(this.manager, -1);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (this.manager.shutdown) {
            return;
        }
        this.manager.eventLog.start();
        if (!this.manager.sendEnabled || AppEnvironment.isExplicitlyEnabled(activity)) {
            ExperimentManager2.refreshOnResume(this.manager, Collections.emptyMap(), Collections.emptyMap());
        }
        ExperimentManager2.handleLifecycle(this.manager, 1);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (this.manager.shutdown) {
            return;
        }
        this.manager.eventLog.start();
        ExperimentManager2.handleLifecycle(this.manager, 1);
    }
}
