/*
 * A walk action that appends each visited Experiment node, in visit order, to the list the caller
 * supplied. Other nodes are ignored, and a node visited twice is appended twice.
 */
package com.apptimize;

import java.util.List;

/**
 * Collects every experiment of a config that a walk visits.
 */
class ExperimentCollector extends ActionBase {
    final ExperimentConfig experimentConfig;
    final List<Experiment> found;

    ExperimentCollector(ExperimentConfig experimentConfig, List<Experiment> found) {
        this.experimentConfig = experimentConfig;
        this.found = found;
    }

    @Override
    public void accept(ConfigNode node) {
        if (node instanceof Experiment) {
            found.add((Experiment) node);
        }
    }
}
