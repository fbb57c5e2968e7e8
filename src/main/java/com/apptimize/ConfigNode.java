package com.apptimize;

import java.util.List;

/**
 * A node of the config tree that a visitor ({@link NodeVisitor}) can visit.
 */
interface ConfigNode {
    /** Lets the visitor visit this node; returns the visitor's answer. */
    boolean accept(NodeVisitor target);

    /** The nodes directly below this one. */
    List<ConfigNode> getChildren();
}
