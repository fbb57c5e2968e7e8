package com.apptimize;

/**
 * Base of the visitors that answer a question about each node they visit.
 */
abstract class Rule implements NodeVisitor {
    public abstract boolean matches(ConfigNode node);

    /**
     * visit returns whatever matches decides, so a subclass only answers matches.
     */
    @Override
    public boolean visit(ConfigNode node) {
        return matches(node);
    }
}
