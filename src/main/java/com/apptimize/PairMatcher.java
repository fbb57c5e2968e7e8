package com.apptimize;

/**
 * Matches when the context matches either of the two targets.
 */
public class PairMatcher extends Rule {
    protected NodeVisitor left;
    protected NodeVisitor right;

    public PairMatcher(NodeVisitor left, NodeVisitor right) {
        this.left = left;
        this.right = right;
    }

    @Override
    public boolean matches(ConfigNode context) {
        return context.accept(left) || context.accept(right);
    }
}
