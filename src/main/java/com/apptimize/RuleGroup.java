package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One value of a {@link ListValueSource}: a list of groups of visual changes.
 */
class RuleGroup {
    final Rules rules;

    RuleGroup(List<ConfigGroup> items) {
        this.rules = new Rules(items);
    }

    /** The groups of a {@link RuleGroup}. */
    static final class Rules {
        final List<ConfigGroup> items;

        Rules(List<ConfigGroup> items) {
            // The list is copied and then wrapped, so later changes to the caller's list do not
            // show here and items cannot be changed.
            this.items = Collections.unmodifiableList(new ArrayList<ConfigGroup>(items));
        }
    }
}
