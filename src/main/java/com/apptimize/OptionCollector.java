package com.apptimize;

import java.util.List;
import java.util.Map;

/**
 * Collects the variable values that the decided experiments give everyone (the values their rules carry),
 * where those are shown to the user. Their groups of visual changes go by the config's group rules instead.
 */
class OptionCollector extends ActionBase {
    /**
     * Keyed by each setting's key.
     */
    private final Map<String, VariableSetting> values;
    private final Map<String, Long> valueVariants;
    private final List<ConfigGroup> groups;
    private final ConfigContext config;
    private OptionFilter visible;
    private SessionFilter session;

    OptionCollector(Map<String, VariableSetting> values, Map<String, Long> valueVariants, List<ConfigGroup> groups,
                    ConfigContext config) {
        this.values = values;
        this.valueVariants = valueVariants;
        this.groups = groups;
        this.config = config;
    }

    @Override
    public void accept(ConfigNode node) {
        // setSession must have been called before the walk; a null session filter throws here.
        if (node instanceof VariableSetting && session.isVisible(node)) {
            VariableSetting value = (VariableSetting) node;
            // A later setting with the same key replaces the earlier one.
            values.put(value.getKey(), value);
        }
    }

    /**
     * Both setters return their argument, so a caller can set the filter and use it in one
     * expression.
     */
    static OptionFilter setVisible(OptionCollector collector, OptionFilter visible) {
        collector.visible = visible;
        return visible;
    }

    static SessionFilter setSession(OptionCollector collector, SessionFilter session) {
        collector.session = session;
        return session;
    }
}
