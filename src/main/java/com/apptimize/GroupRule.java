package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A group of visual changes that the config gives by rule: to a session for which any of its "any" rules holds,
 * or, when the config's own targeting holds, for which all of its "all" rules hold.
 */
class GroupRule {
    private final List<TargetingRule> anyRules;
    private final List<TargetingRule> allRules;
    private final ConfigGroup group;

    GroupRule(List<TargetingRule> anyRules, List<TargetingRule> allRules, ConfigGroup group) {
        // Both rule lists are copied and made read-only, so the getters hand out lists no caller
        // can change, and the caller may reuse its own lists.
        this.anyRules = Collections.unmodifiableList(new ArrayList<TargetingRule>(anyRules));
        this.allRules = Collections.unmodifiableList(new ArrayList<TargetingRule>(allRules));
        this.group = group;
    }

    List<TargetingRule> getAnyRules() {
        return anyRules;
    }

    List<TargetingRule> getAllRules() {
        return allRules;
    }

    ConfigGroup getGroup() {
        return group;
    }
}
