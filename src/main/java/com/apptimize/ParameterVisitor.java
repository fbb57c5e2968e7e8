package com.apptimize;

/**
 * Visitor that handles the SDK-parameter nodes ({@link EventData}) it visits and passes over every other node.
 */
abstract class ParameterVisitor extends Rule {
    public abstract boolean visit(EventData data);

    @Override
    public boolean matches(ConfigNode node) {
        return node instanceof EventData && visit((EventData) node);
    }
}
