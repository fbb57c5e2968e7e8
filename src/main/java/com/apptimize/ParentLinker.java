package com.apptimize;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Notes the parent of each node the walk reaches, so that others can look up what a node belongs to.
 * Lets every node through.
 */
class ParentLinker extends Rule {
    /**
     * An identity map, so nodes that are equal but distinct keep separate parents.
     */
    private final Map<ConfigNode, ConfigNode> parents = new IdentityHashMap<ConfigNode, ConfigNode>();
    private ConfigTraversal tree;

    @Override
    public boolean matches(ConfigNode node) {
        // setTree must come first. A node reached twice keeps the parent of its latest visit.
        parents.put(node, tree.getParent());
        return true;
    }

    /** The parent of a node reached so far, or null. */
    ConfigNode getParent(ConfigNode node) {
        return parents.get(node);
    }

    static ConfigTraversal setTree(ParentLinker linker, ConfigTraversal tree) {
        linker.tree = tree;
        return tree;
    }
}
