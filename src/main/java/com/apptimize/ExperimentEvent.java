package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The dashboard's entry for an experiment with a chosen variant: ids, name, and its targeting rules that match and
 * that do not match this client (with the values they were evaluated on).
 */
class ExperimentEvent extends JSONObject {
    /**
     * The matching and the non-matching rule lists are both evaluated against the one state passed
     * in, and each is serialized with that same state.
     */
    ExperimentEvent(EventReportingClient client, Long variantId, Experiment experiment, ClientState state)
            throws JSONException {
        put("", experiment.getId());
        put("", experiment.getName());
        put("", variantId);
        put("", TargetingRule.matchingToJson(TargetingRule.filterMatching(experiment.getItems(), state), state));
        put("", TargetingRule.matchingToJson(TargetingRule.filterNotMatching(experiment.getItems(), state), state));
    }
}
