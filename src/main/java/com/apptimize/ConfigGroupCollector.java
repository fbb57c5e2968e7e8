package com.apptimize;

import java.util.List;

/**
 * Collects the groups of visual changes that the settings of a config carry.
 */
class ConfigGroupCollector extends ActionBase {
    final ExperimentConfig experimentConfig;
    final List<ConfigGroup> found;

    ConfigGroupCollector(ExperimentConfig experimentConfig, List<ConfigGroup> found) {
        this.experimentConfig = experimentConfig;
        this.found = found;
    }

    @Override
    public void accept(ConfigNode node) {
        // Only EntrySetting nodes add a group. Groups are added as found, duplicates and nulls
        // included.
        if (node instanceof EntrySetting) {
            found.add(((EntrySetting) node).getGroup());
        }
    }
}
