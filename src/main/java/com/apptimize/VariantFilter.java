package com.apptimize;

/**
 * Visitor that answers for the variants it visits and passes over every other node.
 */
abstract class VariantFilter extends Rule {
    public abstract boolean matches(Variant variant);

    @Override
    public boolean matches(ConfigNode node) {
        // Non-variants answer false without calling the subclass.
        return node instanceof Variant && matches((Variant) node);
    }
}
