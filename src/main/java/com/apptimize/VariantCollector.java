package com.apptimize;

import java.util.List;

/**
 * Collects every variant of a config that a walk visits.
 */
class VariantCollector extends ActionBase {
    final ExperimentConfig experimentConfig;
    final List<Variant> found;

    VariantCollector(ExperimentConfig experimentConfig, List<Variant> found) {
        this.experimentConfig = experimentConfig;
        this.found = found;
    }

    /**
     * Appends in visit order to the caller's list and ignores every other node kind.
     */
    @Override
    public void accept(ConfigNode node) {
        if (node instanceof Variant) {
            found.add((Variant) node);
        }
    }
}
