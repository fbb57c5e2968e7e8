/*
 * Builds a StatePair from two inner pairs, each given this pipeline: primary joins a PrimarySource
 * with the caller's visitor, and secondary joins a SecondarySource with a SecondaryTarget.
 */
package com.apptimize;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

public class Pipeline extends StatePair {
    public Pipeline(NodeVisitor provisionalDataUpdate) {
        super(null, null);
        boolean originalTracingDisabled = Flags.tracingDisabled;
        primary = new StatePair(new PrimarySource(this), provisionalDataUpdate);
        secondary = new StatePair(new SecondarySource(this), new SecondaryTarget(this));
        // When Describable.active is set, Flags.tracingDisabled is flipped from the value it had
        // at the start of construction.
        if (Describable.active) {
            Flags.tracingDisabled = !originalTracingDisabled;
        }
    }

    /** Children of the nodes being walked, innermost last. */
    final Deque<List<ConfigNode>> pending = new ArrayDeque<List<ConfigNode>>();

}
