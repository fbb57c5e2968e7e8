package com.apptimize;

import java.util.List;

/**
 * Lets through the nodes whose targeting rules all hold for the session (nodes without rules pass), and tells
 * whether a node's visibility rules hold.
 */
class SessionFilter extends Rule {
    private final ClientState session;

    SessionFilter(ClientState session) {
        this.session = session;
    }

    ClientState getSession() {
        return session;
    }

    @Override
    public boolean matches(ConfigNode node) {
        // Nodes that carry no rules always pass.
        return !(node instanceof ItemSource) || allHold(((ItemSource) node).getItems());
    }

    /** Whether the node's visibility rules all hold for the session. */
    boolean isVisible(ConfigNode node) {
        return !(node instanceof ItemSource) || allHold(((ItemSource) node).getVisibleItems());
    }

    /**
     * True for an empty list, so a node whose rule list is empty passes.
     */
    private boolean allHold(List<TargetingRule> rules) {
        for (TargetingRule rule : rules) {
            Boolean result = rule.evaluate(session);
            // A rule that cannot be decided (null) counts as failing, so the node is filtered out.
            if (result == null || !result) {
                return false;
            }
        }
        return true;
    }
}
