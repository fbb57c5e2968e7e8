package com.apptimize;

/**
 * Base of the visitors that act on each node they visit and never stop a search.
 */
abstract class ActionBase implements RuleTarget {
    public abstract void accept(ActionVisitor node);

    @Override
    public boolean visit(ActionVisitor node) {
        accept(node);
        return false;
    }
}
