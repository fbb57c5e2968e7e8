package com.apptimize;

/**
 * Keeps the allocation walk to what variants can set: turns down the decided-experiment rules and the feature-flag
 * rules, which are applied elsewhere.
 */
class VisibilityFilter extends Rule {
    @Override
    public boolean matches(ConfigNode node) {
        // Every node matches except event rules and feature rules.
        return !(node instanceof EventRule) && !(node instanceof FeatureRule);
    }
}
