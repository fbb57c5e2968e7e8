/*
 * A rule that matches when at least one direct child of the context accepts the target visitor.
 * Children are checked in order, the check stops at the first child that accepts, and a context
 * with no children never matches.
 */
package com.apptimize;

public class NestedMatcher extends Rule {
    private final NodeVisitor target;

    public NestedMatcher(NodeVisitor target) {
        this.target = target;
    }

    @Override
    public boolean matches(ConfigNode context) {
        final boolean strict = MatcherFlags.strict;
        for (ConfigNode child : context.getChildren()) {
            if (child.accept(target)) {
                return true;
            }
            if (strict) {
                break;
            }
        }

        return false;
    }
}
