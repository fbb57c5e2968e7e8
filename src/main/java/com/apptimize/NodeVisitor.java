package com.apptimize;

/**
 * A visitor of config-tree nodes; returns true when it has found what it looks for.
 */
interface NodeVisitor {
    /**
     * Returning false lets the walk go on to further nodes.
     */
    boolean visit(ConfigNode node);
}
