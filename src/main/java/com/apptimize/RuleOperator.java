package com.apptimize;

/**
 * Operator of a targeting rule; its name is how the rule's JSON writes it.
 */
enum RuleOperator {
    EQUALS,
    NOT_EQUALS,
    MATCHES,
    NOT_MATCHES,
    GREATER_THAN,
    GREATER_THAN_OR_EQUAL,
    LESS_THAN,
    LESS_THAN_OR_EQUAL,
    IS_TRUE,
    OBJECT_LIST_MATCH,
    IN_LIST,
    NOT_IN_LIST,
    INTERSECTS,
    AND,
    OR,
    NOT,
    IS_UNDETERMINED,
    IS_DETERMINED,
    IS_NULL,
    IS_NOT_NULL,
    EXISTS,
    NOT_EXISTS,
    IS_KNOWN_OPERATOR,
    IS_UNKNOWN_OPERATOR,
    UNKNOWN;

    /** The operator written as the given name, or UNKNOWN. */
    static RuleOperator fromString(String name) {
        for (RuleOperator operator : values()) {
            // UNKNOWN is skipped, so the name "UNKNOWN", null or any other name gives UNKNOWN. The
            // match is exact and case-sensitive.
            if (operator != UNKNOWN && operator.name().equals(name)) {
                return operator;
            }
        }
        return UNKNOWN;
    }
}
