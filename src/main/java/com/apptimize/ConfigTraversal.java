package com.apptimize;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Walks a config tree top-down. At each node the filters are asked in turn (a filter answers true for a node it
 * lets through); a node that one of them turns down is skipped with everything below it. Every other node goes
 * to the visitor, then the walk goes on with its children. The walk is made for the given app key and user key.
 */
class ConfigTraversal implements NodeVisitor {
    private final String appKey;
    private final String userKey;
    private final NodeVisitor visitor;
    private final List<NodeVisitor> filters = new ArrayList<NodeVisitor>();
    /**
     * Stack of ancestors. Its top is the parent of the node being visited, and it is empty at the
     * top.
     */
    private final Deque<ConfigNode> path = new ArrayDeque<ConfigNode>();

    ConfigTraversal(String appKey, String userKey, NodeVisitor visitor) {
        this.appKey = appKey;
        this.userKey = userKey;
        this.visitor = visitor;
    }

    /** Adds a filter, asked after those added before it. */
    ConfigTraversal addFilter(NodeVisitor filter) {
        filters.add(filter);
        return this;
    }

    /** The node whose children are being walked (the parent of the node being visited), or null at the top. */
    ConfigNode getParent() {
        return path.peek();
    }

    @Override
    public boolean visit(ConfigNode node) {
        // Filters are asked in the order added; the first that answers false ends the check, and
        // the visitor is not called.
        for (NodeVisitor filter : filters) {
            if (!filter.visit(node)) {
                return false;
            }
        }
        visitor.visit(node);
        // Pushed before the children so getParent() returns this node while they are visited.
        path.push(node);
        try {
            for (ConfigNode child : node.getChildren()) {
                child.accept(this);
            }
        } finally {
            // Popped in finally so the path stays right even if a child's walk throws.
            path.pop();
        }
        // False on both paths, so a caller cannot tell a skipped node from a walked one.
        return false;
    }
}
