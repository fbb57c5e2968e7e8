package com.apptimize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Decides the config's feature flags for a session; a flag's earlier decision sticks while it keeps the flag on.
 */
class AttributeResolver {
    private Map<String, Boolean> resolved = new HashMap<String, Boolean>();

    /** Evaluates each feature rule for the session, against the decisions made so far. */
    synchronized void resolve(List<FeatureRule> rules, ClientState session) {
        Map<String, Boolean> decisions = new HashMap<String, Boolean>();
        for (FeatureRule rule : rules) {
            // Rules see the previous round's decisions, not this round's, so the order of the
            // rules does not change the result.
            decisions.put(rule.getKey(), rule.evaluate(session, resolved));
        }
        // The map is replaced whole, so a flag whose rule is gone loses its decision.
        resolved = decisions;
    }

    /** The decision of each flag by its key (null when it could not be decided). */
    synchronized Map<String, Boolean> getResolved() {
        return new HashMap<String, Boolean>(resolved);
    }
}
