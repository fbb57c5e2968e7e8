package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a NodeSet tree: one tag of the config groups' paths, the subtree below it, and the entries of the groups whose path ends here, stamped with the rule version that last set them.
 */
final class RuleNode {
    private final VariantAttributes attributes;
    private final NodeSet child;
    private List<ConfigEntry> values;
    private int version;

    private RuleNode(VariantAttributes attributes, int version) {
        this.attributes = attributes;
        this.child = NodeSet.create();
        this.values = new ArrayList<ConfigEntry>();
        this.version = version;
    }

    /**
     * tag is the new node's own tag; rest is the path below it from index 0, so an empty rest puts
     * the values on the new node itself.
     */
    static RuleNode create(List<VariantAttributes> rest, List<ConfigEntry> values, VariantAttributes tag, int version) {
        RuleNode node = new RuleNode(tag, version);
        node.insert(rest, values, 0, version);
        return node;
    }

    static Integer getVersion(RuleNode node) {
        return node.version;
    }

    /**
     * Returns the node's own list, not a copy.
     */
    static List<ConfigEntry> getValues(RuleNode node) {
        return node.values;
    }

    static VariantAttributes getAttributes(RuleNode node) {
        return node.attributes;
    }

    static NodeSet getChild(RuleNode node) {
        return node.child;
    }

    /** Adds the entries of the path tags[index..] below this node; entries of an older version are dropped. */
    void insert(List<VariantAttributes> tags, List<ConfigEntry> values, int index, int version) {
        // A node reached by a newer version first forgets its old entries, even when the path only
        // passes through it. Entries of two versions are never mixed.
        if (this.version != version) {
            this.values = new ArrayList<ConfigEntry>();
            this.version = version;
        }
        // Past the last tag, the path ends at this node.
        if (index >= tags.size()) {
            this.values.addAll(values);
        } else {
            child.insert(tags, values, index, version);
        }
    }

    /** Drops the subtrees not set by the given version; true if this node itself was set by it. */
    boolean prune(int version) {
        // Children are pruned whatever this node's version is; the caller uses the result to
        // decide whether to keep this node.
        child.prune(version);
        return this.version == version;
    }
}
