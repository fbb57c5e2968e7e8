package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Records the app's metric values (event counts, values and cumulative totals) against the experiments the user
 * takes part in. Its snapshot is the allocation state the config engine works from; each recording raises the
 * snapshot's version, so the manager can tell whether anything is new since the last upload.
 */
class MetricsRecorder {
    /** Allocation of each experiment, with its metric values in the definition's settings. */
    private Map<Long, ExperimentDefinition> allocations = new HashMap<Long, ExperimentDefinition>();
    /** Ids (experiment or variant) the user has taken part in. */
    private final Set<Long> participations = new HashSet<Long>();
    private long version = 0;
    private long lastUploadedVersion = 0;
    private boolean shutdown = false;

    synchronized ExperimentState snapshot() {
        return new ExperimentState(allocations, new ArrayList<ExperimentDefinition>(), version);
    }

    /** Takes the allocations the config engine worked out; a later version than the current one is kept. */
    synchronized void commit(Map<Long, ExperimentDefinition> metrics, long metricsVersion) {
        if (shutdown) {
            return;
        }
        // Copied, so later changes to the caller's map never show here. Allocations are replaced
        // even when the version is older: at version 5, a commit at version 3 keeps version 5.
        allocations = new HashMap<Long, ExperimentDefinition>(metrics);
        if (metricsVersion > version) {
            version = metricsVersion;
        }
    }

    /** Adds one observed value to the metric's total in each experiment the user takes part in. */
    synchronized void recordValue(String name, double value) {
        record(name, value, false);
    }

    /** Sets the metric to the running total the app reports, in each experiment the user takes part in. */
    synchronized void recordCumulative(String name, double value) {
        record(name, value, true);
    }

    synchronized void recordParticipation(long experimentId) {
        if (shutdown) {
            return;
        }
        // Only a new id raises the version, so repeats never count as new.
        if (participations.add(experimentId)) {
            version++;
        }
    }

    /** The upload of this snapshot succeeded: what it held no longer counts as new. */
    synchronized void markUploaded(ExperimentState snapshot) {
        // Keeps the highest, so a late success for an older snapshot cannot lower it.
        if (snapshot.getVersion() > lastUploadedVersion) {
            lastUploadedVersion = snapshot.getVersion();
        }
    }

    synchronized long getLastUploadedVersion() {
        return lastUploadedVersion;
    }

    synchronized void shutdown() {
        shutdown = true;
    }

    /**
     * Callers hold the lock. The version rises even when the user takes part in no experiment.
     */
    private void record(String name, double value, boolean cumulative) {
        if (shutdown) {
            return;
        }
        version++;
        for (Map.Entry<Long, ExperimentDefinition> entry : allocations.entrySet()) {
            ExperimentDefinition definition = entry.getValue();
            if (!participates(entry.getKey(), definition.variant)) {
                continue;
            }
            // Copied into a new definition, so earlier definition objects keep their settings.
            // HashMap allows setValue during the loop.
            Map<String, Object> values = new HashMap<String, Object>(definition.settings);
            Object previous = values.get(name);
            // With a previous value of 2.0, recording 3 gives 5.0, and recording it as cumulative
            // gives 3.0. A previous value that is not a number is replaced.
            double total = value;
            if (!cumulative && previous instanceof Number) {
                total += ((Number) previous).doubleValue();
            }
            values.put(name, total);
            entry.setValue(new ExperimentDefinition(definition.variant, values));
        }
    }

    /**
     * Matches on the experiment key, the variant's id, or the variant's experiment id.
     */
    private boolean participates(Long key, Variant variant) {
        return participations.contains(key) || participations.contains(variant.getId())
                || (variant.getExperimentId() != null && participations.contains(variant.getExperimentId()));
    }
}
