package com.apptimize;

/**
 * The variable value of a code-block test: the name of the test method the variant runs.
 */
class CodeBlockVariant extends VariableSetting {
    /**
     * Kind 6 must stay distinct from the other setting kinds, such as BooleanSetting's 4.
     */
    static final int KIND = 6;

    CodeBlockVariant(String key, String methodName, boolean isDefault, TargetingRules targeting, VisibilityRules visibility) {
        super(key, methodName, isDefault, targeting, visibility);
    }

    String getMethodName() {
        // The cast holds because the constructor only passes a String.
        return (String) getValue();
    }

    @Override
    Class<?> getType() {
        return String.class;
    }

    @Override
    int getKind() {
        return KIND;
    }
}
