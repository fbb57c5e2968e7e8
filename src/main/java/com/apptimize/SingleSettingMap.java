package com.apptimize;

import java.util.HashMap;

/**
 * A settings map holding one entry (a null value clears the setting).
 */
class SingleSettingMap extends HashMap<String, Object> {
    final ExperimentManager manager;

    SingleSettingMap(ExperimentManager manager, String label, Object value) {
        this.manager = manager;
        // A null value is stored as the entry rather than left out.
        put(label, value);
    }
}
