package com.apptimize;

/**
 * Visitor that handles the SDK-parameter nodes ({@link SdkParametersNode}) it visits and passes over every other node.
 */
abstract class ParameterVisitor extends Rule {
    public abstract boolean visit(SdkParametersNode data);

    @Override
    public boolean matches(ConfigNode node) {
        // Short-circuit: visit runs only for parameters nodes, and every other node fails to
        // match.
        return node instanceof SdkParametersNode && visit((SdkParametersNode) node);
    }
}
