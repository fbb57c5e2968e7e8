package com.apptimize;

import java.util.Map;

/**
 * What the experiment manager gives a registered integration: the infos of the enrolled tests.
 */
class HookReceiver {
    final ExperimentManager2 manager;

    HookReceiver(ExperimentManager2 manager) {
        this.manager = manager;
    }

    Map<String, ApptimizeTestInfo> getTestInfos() {
        return manager.getTestInfos();
    }
}
