package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A node of the mirrored view tree: the rules it matched, the path of tags that leads to it, and its description for the dashboard.
 */
interface MirroredNode {
    /**
     * Building the description can throw JSONException, so every caller has to handle it.
     */
    JSONObject toJson() throws JSONException;

    /** Adds the nodes below this one to the set. */
    void collectBindings(Set<MirroredNode> set);

    NodeSet getResult();

    /** The tags from the root down to this node. */
    List<VariantAttributes> collectRenderers();

    /** Restores the original values of the nodes below that are no longer in the set. */
    void refreshIfChanged(boolean force, Set<MirroredNode> set);
}
