package com.apptimize;

/**
 * Base of the visitors that act on each node they visit and never stop a search.
 */
abstract class ActionBase implements NodeVisitor {
    public abstract void accept(ConfigNode node);

    @Override
    public boolean visit(ConfigNode node) {
        accept(node);
        // False keeps the search going, so every node is visited.
        return false;
    }
}
