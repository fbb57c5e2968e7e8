package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One enrolled experiment as the event log records it: experiment id, cycle and variant index (-1 when unknown).
 */
final class ExperimentRecord {
    final long experimentId;
    final long cycle;
    final long variantIndex;

    ExperimentRecord(long experimentId, long cycle, long variantIndex) {
        this.experimentId = experimentId;
        this.cycle = cycle;
        this.variantIndex = variantIndex;
    }

    /**
     * Passes id, cycle and variant index to JsonFields.write in that order, so keep the argument
     * order unchanged.
     */
    JSONObject toJson() throws JSONException {
        return JsonFields.write(experimentId, cycle, variantIndex);
    }
}
