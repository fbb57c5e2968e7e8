package com.apptimize;

/**
 * Puts the user in one variant of each experiment: the forced variant when variants are forced, else the variant
 * the config chose for the experiment. Lets through only that variant of an experiment, and tells for any node
 * the variant it belongs to and whether it is shown.
 */
class BucketResolver extends Rule {
    private ParentLinker parents;
    private SessionFilter session;
    private ExperimentFilter forced;

    @Override
    public boolean matches(ConfigNode node) {
        // Nodes that are not variants always pass.
        if (!(node instanceof Variant)) {
            return true;
        }
        Variant variant = (Variant) node;
        // While forcing, the forced set alone decides, and the config's choice is ignored for
        // every experiment.
        if (forced.isForcing()) {
            return forced.isForced(variant);
        }
        ConfigNode parent = parents.getParent(variant);
        // A variant whose parent is not an Experiment is not filtered.
        if (!(parent instanceof Experiment)) {
            return true;
        }
        // A null choice means no variant of this experiment passes.
        Long chosen = ((Experiment) parent).getVariantId();
        return chosen != null && chosen == variant.getId();
    }

    /** The variant that the node is or lies in, or null. */
    Variant getVariant(ConfigNode node) {
        // Starts at the node itself and walks up until getParent returns null.
        for (ConfigNode at = node; at != null; at = parents.getParent(at)) {
            if (at instanceof Variant) {
                return (Variant) at;
            }
        }
        return null;
    }

    /** Whether the visibility rules of the node and of all that it lies in hold for the session. */
    boolean isShown(ConfigNode node) {
        // One hidden level hides everything below it.
        for (ConfigNode at = node; at != null; at = parents.getParent(at)) {
            if (!session.isVisible(at)) {
                return false;
            }
        }
        return true;
    }

    /**
     * All three setters must run before matches, getVariant or isShown are used.
     */
    static ParentLinker setParents(BucketResolver resolver, ParentLinker parents) {
        resolver.parents = parents;
        return parents;
    }

    static SessionFilter setSession(BucketResolver resolver, SessionFilter session) {
        resolver.session = session;
        return session;
    }

    static ExperimentFilter setForced(BucketResolver resolver, ExperimentFilter forced) {
        resolver.forced = forced;
        return forced;
    }
}
