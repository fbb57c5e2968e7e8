package com.apptimize;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Records what the walked variants give the user: each variant the user is put in becomes an enrollment (keeping
 * the definition it had before, if any), and the settings of those variants that are shown fill the variable
 * values (with the variant that set each) and the groups of visual changes.
 */
class ApiRuleVisitor extends ActionBase {
    private final Map<Long, ExperimentDefinition> previous;
    private final Map<Long, ExperimentDefinition> enrolled;
    private final Set<Long> enrolledIds;
    private final Map<String, VariableSetting> values;
    private final Map<String, Long> valueVariants;
    private final List<ConfigGroup> groups;
    private final ConfigContext config;
    /**
     * visible and buckets are set through the static setters after construction. accept reads
     * buckets, so it must be set before a walk.
     */
    private VisibilityFilter visible;
    private BucketResolver buckets;

    ApiRuleVisitor(Map<Long, ExperimentDefinition> previous, Map<Long, ExperimentDefinition> enrolled,
                   Set<Long> enrolledIds, Map<String, VariableSetting> values, Map<String, Long> valueVariants,
                   List<ConfigGroup> groups, ConfigContext config) {
        this.previous = previous;
        this.enrolled = enrolled;
        this.enrolledIds = enrolledIds;
        this.values = values;
        this.valueVariants = valueVariants;
        this.groups = groups;
        this.config = config;
    }

    @Override
    public void accept(ConfigNode node) {
        if (node instanceof Variant) {
            Variant variant = (Variant) node;
            ExperimentDefinition definition = previous.get(variant.getId());
            // A variant already in previous keeps its old definition, so a repeat enrollment is
            // not rebuilt with empty extra data.
            enrolled.put(variant.getId(), definition != null ? definition
                    : new ExperimentDefinition(variant, Collections.<String, Object>emptyMap()));
            enrolledIds.add(variant.getId());
            // A variant node is an enrollment only and never a setting, so it stops here.
            return;
        }
        // Only settings the resolver shows give values or groups; hidden ones are skipped.
        if (!(node instanceof VariantSetting) || !buckets.isShown(node)) {
            return;
        }
        Variant variant = buckets.getVariant(node);
        // A shown setting whose variant cannot be resolved is dropped.
        if (variant == null) {
            return;
        }
        if (node instanceof VariableSetting) {
            VariableSetting value = (VariableSetting) node;
            // A later setting for the same key replaces the earlier one together with its variant
            // id, so both maps stay in step.
            values.put(value.getKey(), value);
            valueVariants.put(value.getKey(), variant.getId());
        } else if (node instanceof EntrySetting) {
            groups.add(((EntrySetting) node).getGroup());
        }
    }

    /**
     * Returns its argument so the call can be used inline.
     */
    static VisibilityFilter setVisible(ApiRuleVisitor visitor, VisibilityFilter visible) {
        visitor.visible = visible;
        return visible;
    }

    static BucketResolver setBuckets(ApiRuleVisitor visitor, BucketResolver buckets) {
        visitor.buckets = buckets;
        return buckets;
    }
}
