package com.apptimize;

import java.util.Set;

/**
 * Narrows the walk to the forced variants when some are forced: then only their experiments and themselves pass.
 * With no forced variant everything passes.
 */
class ExperimentFilter extends Rule {
    /**
     * The set is held by reference, not copied, so later changes to it by the creator change what
     * this filter passes.
     */
    private final Set<Long> forcedIds;

    ExperimentFilter(Set<Long> forcedIds) {
        this.forcedIds = forcedIds;
    }

    /** Whether some variants are forced. */
    boolean isForcing() {
        return !forcedIds.isEmpty();
    }

    boolean isForced(Variant variant) {
        return forcedIds.contains(variant.getId());
    }

    @Override
    public boolean matches(ConfigNode node) {
        // With nothing forced, every node passes. While forcing, an experiment passes if any of
        // its variants is forced, so an experiment with no variants fails. A variant passes only
        // if it is forced itself, and any other node kind passes.
        if (!isForcing()) {
            return true;
        }
        if (node instanceof Variant) {
            return isForced((Variant) node);
        }
        if (node instanceof Experiment) {
            for (Variant variant : ((Experiment) node).getVariants()) {
                if (isForced(variant)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }
}
