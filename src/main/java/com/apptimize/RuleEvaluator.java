/*
 * The session, forced-experiment filter and bucket resolver arrive only through the static
 * setters, which return their argument. A Variant reaching accept dereferences all three, so each
 * must be set before then.
 */
package com.apptimize;

/**
 * Reports each variant the user is put in (forced or chosen) to a listener, if one is given, and logs it.
 */
class RuleEvaluator extends ActionBase {
    private static final String TAG = RuleEvaluator.class.getSimpleName();
    private static final String[] strings = {"", ""};

    private final ResultListener<Variant> listener;
    private SessionFilter session;
    private ExperimentFilter forced;
    private BucketResolver buckets;

    RuleEvaluator(ResultListener<Variant> listener) {
        this.listener = listener;
    }

    @Override
    public void accept(ConfigNode node) {
        // A Variant passes only when getVariant returns that very instance (identity, not equals);
        // every other node is ignored.
        if (!(node instanceof Variant) || buckets.getVariant(node) != node) {
            return;
        }
        Variant variant = (Variant) node;
        // The prefix string is picked by whether the variant is forced; the id and the revision
        // are appended directly after it.
        ApptimizeLog.verboseForced(TAG, (forced.isForced(variant) ? strings[0] : strings[1]) + variant.getId()
                + session.getSession().getRevision());
        if (listener != null) {
            listener.onResult(variant);
        }
    }

    static SessionFilter setSession(RuleEvaluator evaluator, SessionFilter session) {
        evaluator.session = session;
        return session;
    }

    static ExperimentFilter setForced(RuleEvaluator evaluator, ExperimentFilter forced) {
        evaluator.forced = forced;
        return forced;
    }

    static BucketResolver setBuckets(RuleEvaluator evaluator, BucketResolver buckets) {
        evaluator.buckets = buckets;
        return buckets;
    }
}
