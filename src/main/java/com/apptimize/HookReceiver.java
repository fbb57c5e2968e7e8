package com.apptimize;

import java.util.Map;

/**
 * What the experiment manager gives a registered integration: the infos of the enrolled tests.
 */
class HookReceiver {
    final ExperimentManager manager;

    HookReceiver(ExperimentManager manager) {
        this.manager = manager;
    }

    Map<String, ApptimizeTestInfo> getTestInfos() {
        // Asks the manager on each call. No copy of the map is kept here.
        return manager.getTestInfos();
    }
}
