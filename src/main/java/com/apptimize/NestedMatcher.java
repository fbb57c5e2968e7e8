package com.apptimize;

public class NestedMatcher extends Rule {
    private final RuleTarget target;

    public NestedMatcher(RuleTarget target) {
        this.target = target;
    }

    @Override
    public boolean matches(ActionVisitor context) {
        final boolean strict = MatcherFlags.strict;
        for (ActionVisitor child : context.getChildren()) {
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
