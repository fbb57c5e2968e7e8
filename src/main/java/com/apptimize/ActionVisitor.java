package com.apptimize;

import java.util.List;

/**
 * A node of the config tree that a visitor ({@link RuleTarget}) can visit.
 */
interface ActionVisitor {
    /** Lets the visitor visit this node; returns the visitor's answer. */
    boolean accept(RuleTarget target);

    /** The nodes directly below this one. */
    List<ActionVisitor> getChildren();
}
