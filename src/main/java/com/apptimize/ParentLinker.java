package com.apptimize;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Notes the parent of each node the walk reaches, so that others can look up what a node belongs to.
 * Lets every node through.
 */
class ParentLinker extends Rule {
    private final Map<ActionVisitor, ActionVisitor> parents = new IdentityHashMap<ActionVisitor, ActionVisitor>();
    private ConfigTraversal tree;

    @Override
    public boolean matches(ActionVisitor node) {
        parents.put(node, tree.getParent());
        return true;
    }

    /** The parent of a node reached so far, or null. */
    ActionVisitor getParent(ActionVisitor node) {
        return parents.get(node);
    }

    static ConfigTraversal _access$1402(ParentLinker linker, ConfigTraversal tree) {
        linker.tree = tree;
        return tree;
    }
}
