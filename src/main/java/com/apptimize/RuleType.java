package com.apptimize;

/**
 * Family of a targeting rule, given by its operator: what kind of value it compares.
 */
enum RuleType {
    COMPARISON,
    LIST,
    SET,
    OBJECT_LIST,
    COMBINED,
    ATTRIBUTE,
    INVALID
}
