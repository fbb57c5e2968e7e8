package com.apptimize;

/**
 * Base of the visitors that answer a question about each node they visit.
 */
abstract class Rule implements RuleTarget {
    public abstract boolean matches(ActionVisitor node);

    @Override
    public boolean visit(ActionVisitor node) {
        return matches(node);
    }
}
