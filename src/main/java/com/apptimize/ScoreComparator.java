package com.apptimize;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders matched nodes by their match score, least specific first, so that the entries of the most specific match are applied last.
 */
class ScoreComparator implements Comparator<RuleNode> {
    final NodeSet owner;
    private final Map<RuleNode, Integer> scores;

    ScoreComparator(NodeSet owner, Map<RuleNode, Integer> scores) {
        this.owner = owner;
        this.scores = scores;
    }

    @Override
    public int compare(RuleNode a, RuleNode b) {
        // Both nodes must have a score; a missing one is null and its unboxing throws
        // NullPointerException. Ascending order puts the lowest score first.
        return Integer.compare(scores.get(a), scores.get(b));
    }
}
