package com.apptimize;

/**
 * Matches when the context matches either of the two targets.
 */
public class PairMatcher extends Rule {
    protected RuleTarget left;
    protected RuleTarget right;

    public PairMatcher(RuleTarget left, RuleTarget right) {
        this.left = left;
        this.right = right;
    }

    @Override
    public boolean matches(ActionVisitor context) {
        return context.accept(left) || context.accept(right);
    }
}
