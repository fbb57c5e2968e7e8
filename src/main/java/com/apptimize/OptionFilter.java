package com.apptimize;

/**
 * Keeps the option walk to the decided-experiment rules and the settings they carry: lets through the config
 * itself and those rules with what lies below them.
 */
class OptionFilter extends Rule {
    @Override
    public boolean matches(ConfigNode node) {
        // Every other kind of node is rejected.
        return node instanceof ExperimentConfig || node instanceof EventRule || node instanceof VariantSetting;
    }
}
