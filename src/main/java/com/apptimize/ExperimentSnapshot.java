/*
 * Holds a fixed view of enrollment state: experiment and variant settings, ids by name, enrolled
 * experiment ids, keys and config groups, together with the StateRecord that supplies the current
 * config. The constructor copies every collection into an unmodifiable wrapper, so later changes
 * to the caller's collections do not reach the snapshot. reconcile compares two snapshots. It
 * resolves each side's experiment ids to Variants through getConfigFeed and filterRecords, then
 * reports each unenrollment and enrollment to an EnrollmentListener. collectNames supplies the
 * winner names that reconcile uses.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExperimentSnapshot {
    private final StateRecord context;
    private final Map<String, VariableSetting> experiments;
    private final Map<String, VariableSetting> variants;
    private final Set<String> keys;
    private final Map<String, Long> idsByName;
    private final Set<Long> experimentIds;
    private final List<ConfigGroup> records;

    private static final String[] STRINGS = {decode(""), decode("")};

    public static final String TAG = ExperimentSnapshot.class.getSimpleName();

    public ExperimentSnapshot(final StateRecord context, final Map<String, VariableSetting> experiments,
                              final Map<String, VariableSetting> variants,
                              final Map<String, Long> idsByName,
                              final Set<Long> experimentIds,
                              final Set<String> keys,
                              final List<ConfigGroup> records) {
        this.context = context;
        // Each collection is copied before it is wrapped, so a null collection argument already
        // throws NullPointerException here, in the copy constructor.
        this.experiments = Collections.unmodifiableMap(new HashMap<String, VariableSetting>(experiments));
        this.variants = Collections.unmodifiableMap(new HashMap<String, VariableSetting>(variants));
        this.idsByName = Collections.unmodifiableMap(new HashMap<String, Long>(idsByName));
        this.experimentIds = Collections.unmodifiableSet(new HashSet<Long>(experimentIds));
        this.keys = Collections.unmodifiableSet(new HashSet<String>(keys));
        this.records = Collections.unmodifiableList(new ArrayList<ConfigGroup>(records));

        // Logs the copied groups through Analytics under the first entry of STRINGS.
        Analytics.logList(STRINGS[0], this.records);

        if (null == context || null == experiments || null == variants || null == idsByName || null == experimentIds || null == keys) {
            throw new NullPointerException();
        }
    }

    /**
     * Every call also logs a message through Analytics; the list returned is unmodifiable.
     */
    public List<ConfigGroup> getRecords() {
        Analytics.logMessage(STRINGS[1]);
        return records;
    }

    public StateRecord getContext() {
        return this.context;
    }

    public Map<String, VariableSetting> getExperiments() {
        return this.experiments;
    }

    public Map<String, VariableSetting> getVariants() {
        return this.variants;
    }

    public Set<String> getKeys() {
        return this.keys;
    }

    public Map<String, Long> getIdsByName() {
        return this.idsByName;
    }

    public Set<Long> getExperimentIds() {
        return this.experimentIds;
    }

    /**
     * Computes nothing when there is no listener; a null pre or post is treated as an empty
     * snapshot. Each previous variant gets at most one onUnenrolled, checked in this order: winner
     * selected, absent from the new config, experiment changed, or no longer enrolled.
     */
    public static void reconcile(final ExperimentSnapshot pre, final ExperimentSnapshot post,
                                 final EnrollmentListener listener) {
        if (null == listener) {
            return;
        }

        final Set<Long> preExperimentIds = new HashSet<>();
        if (null != pre) {
            preExperimentIds.addAll(pre.getExperimentIds());
        }
        final Set<Long> postExperimentIds = new HashSet<>();
        final Set<Long> postVariantIds = new HashSet<>();
        final Set<Long> postConfigVariantIds = new HashSet<>();
        if (null != post) {
            postExperimentIds.addAll(post.getExperimentIds());
            // Holds the ids of every variant in the new config, enrolled or not, which separates a
            // stopped experiment from one the user merely left.
            final ExperimentConfig config = post.getConfigFeed();
            if (null != config) {
                for (final Variant cfgVar : config.collectVariants()) {
                    postConfigVariantIds.add(cfgVar.getId());
                }
            }
        }

        List<Variant> preVariants;
        if (null != pre) {
            // Pre's ids are resolved against pre's own config, so these variants reflect the old
            // feed.
            preVariants = pre.filterRecords(preExperimentIds);
        } else {
            preVariants = new ArrayList<>();
        }
        final Set<String> winners;
        if (null != post) {
            // A pre variant whose key is among these names counts as belonging to a declared
            // winner.
            winners = post.collectNames();
        } else {
            winners = new HashSet<>();
        }
        List<Variant> postVariants;
        if (null != post) {
            postVariants = post.filterRecords(postExperimentIds);
        } else {
            postVariants = new ArrayList<>();
        }
        // experiments that existed before, but don't exist now (result is not used)
        final Set<Long> expIds = new HashSet<>(preExperimentIds);
        expIds.removeAll(postExperimentIds);

        final Set<Long> postVariantExperimentIds = new HashSet<>();
        // For example, post variants 5 and 6 in experiments 1 and 2 give postVariantIds {5, 6} and
        // postVariantExperimentIds {1, 2}.
        for (final Variant variant : postVariants) {
            postVariantIds.add(variant.getId());
            postVariantExperimentIds.add(variant.getExperimentId());
        }

        // variants unenrolled because they changed; they get enrolled again below
        final Set<Long> variantsChanged = new HashSet<>();
        final Set<Long> preIds = new HashSet<>();

        for (final Variant pre_v : preVariants) {
            preIds.add(pre_v.getId());
            if (winners.contains(pre_v.getKey())) {
                // The experiment has been declared a winner: unenroll user
                listener.onUnenrolled(pre_v, Apptimize.UnenrollmentReason.EXPERIMENT_WINNER_SELECTED);
                continue;
            }

            // Reached only for non-winners; a variant id missing from the whole new config means
            // its experiment stopped.
            if (!postConfigVariantIds.contains(pre_v.getId())) {
                listener.onUnenrolled(pre_v, Apptimize.UnenrollmentReason.EXPERIMENT_STOPPED);
                continue;
            }

            // The same variant id is still enrolled but its experiment id is no longer among the
            // enrolled experiments.
            if (postVariantIds.contains(pre_v.getId())) {
                if (!postVariantExperimentIds.contains(pre_v.getExperimentId())) {
                    listener.onUnenrolled(pre_v, Apptimize.UnenrollmentReason.VARIANT_CHANGED);
                    variantsChanged.add(pre_v.getId());
                }
            } else {
                // The variant is still in the config but is no longer enrolled.
                listener.onUnenrolled(pre_v, Apptimize.UnenrollmentReason.OTHER);
            }
        }

        for (final Variant post_v : postVariants) {
            // For example, with pre ids {5} and post ids {5, 7}, only 7 gets onEnrolled; if 5 was
            // marked changed, both do.
            if (!preIds.contains(post_v.getId()) || variantsChanged.contains(post_v.getId())) {
                listener.onEnrolled(post_v);
            }
        }
    }

    /**
     * @return The context's current {@see ExperimentConfig}, or null if there is none.
     */
    public ExperimentConfig getConfigFeed() {
        // Returns null when there is no context, or when its config is not an ExperimentConfig; a
        // null config also fails instanceof.
        final StateRecord ctx = this.getContext();
        if (null == ctx) {
            return null;
        }

        final VersionedConfig config = ctx.getConfig();
        if (!(config instanceof ExperimentConfig)) {
            return null;
        }

        return (ExperimentConfig) config;
    }

    /**
     * Looks up each id in the config feed and returns the variants found.
     * <p/>
     * Ids not found in the config feed are skipped.
     */
    public List<Variant> filterRecords(final Set<Long> ids) {
        // A new mutable list is returned on every path, including the early exits.
        final List<Variant> copy = new ArrayList<Variant>();
        if (null == ids) {
            return copy;
        }

        final ExperimentConfig config = this.getConfigFeed();
        if (null == config) {
            return copy;
        }

        // The result follows the set's iteration order; ids that the feed cannot find are dropped.
        for (final Long id : ids) {
            final Variant variant = config.findAt(id);
            if (null != variant) {
                copy.add(variant);
            }
        }

        return copy;
    }

    /* Collects the names of config events that reference one of this snapshot's variants */
    public Set<String> collectNames() {
        // Returns an empty set when there is no config feed.
        final Set<String> names = new HashSet<String>();

        final ExperimentConfig feed = this.getConfigFeed();
        if (null == feed) {
            return names;
        }

        final Collection<VariableSetting> variantValues = this.getVariants().values();

        // Rules with null flags are skipped. Each rule name is added at most once, because the
        // inner loop stops at the first flag that contains finds among the variant settings,
        // matched by equals.
        for (final EventRule rule : feed.getEvents()) {
            if (null == rule.getFlags()) {
                continue;
            }

            for (final VariantSetting flag : rule.getFlags()) {
                if (variantValues.contains(flag)) {
                    names.add(rule.getName());
                    break;
                }
            }
        }

        return names;
    }

    // Reverses the XOR obfuscation of string constants.
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int mask;
            // The mask cycles with period five over character positions; for example, index 3 uses
            // mask 100.
            switch (i % 5) {
                case 0:
                    mask = 17;
                    break;
                case 1:
                    mask = 101;
                    break;
                case 2:
                    mask = 63;
                    break;
                case 3:
                    mask = 100;
                    break;
                default:
                    mask = 124;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
