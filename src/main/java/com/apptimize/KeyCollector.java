/*
 * Walks config nodes and gathers into one set the keys that the targeting rules of each ItemSource
 * node name for the current session, from both its items and its visible items. setSession must be
 * called before the walk, because each rule is asked for its keys with the session; getKeys then
 * returns the gathered set.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Collects the keys (URLs of fetched string sets) that the targeting and visibility rules of the walked nodes
 * name for the session; the applied snapshot keeps them.
 */
class KeyCollector extends ActionBase {
    private static final String TAG = KeyCollector.class.getSimpleName();
    private static final String[] strings = {""};

    private final Set<String> keys = new HashSet<String>();
    private ExperimentFilter experiments;
    private SessionFilter session;

    @Override
    public void accept(ConfigNode node) {
        if (node instanceof ItemSource) {
            collect(((ItemSource) node).getItems());
            collect(((ItemSource) node).getVisibleItems());
        }
    }

    private void collect(List<TargetingRule> rules) {
        // A rule that fails is logged and skipped, and the other rules are still read; duplicate
        // keys collapse into one entry in the set.
        for (TargetingRule rule : rules) {
            try {
                keys.addAll(rule.getKeys(session.getSession()));
            } catch (MalformedURLException e) {
                ApptimizeLog.warning(TAG, strings[0], e);
            } catch (UnsupportedEncodingException e) {
                ApptimizeLog.warning(TAG, strings[0], e);
            } catch (ApiException e) {
                ApptimizeLog.warning(TAG, strings[0], e);
            }
        }
    }

    static ExperimentFilter setExperiments(KeyCollector collector, ExperimentFilter experiments) {
        collector.experiments = experiments;
        return experiments;
    }

    static SessionFilter setSession(KeyCollector collector, SessionFilter session) {
        collector.session = session;
        return session;
    }

    static Set<String> getKeys(KeyCollector collector) {
        // The live set is returned, so keys added by later walks show up in it.
        return collector.keys;
    }
}
