package com.apptimize;

/**
 * First step of a {@link Pipeline} on a node, run before the pipeline's target; a plain pipeline checks nothing
 * there, so the walk always goes on.
 */
class PrimarySource implements NodeVisitor {
    final Pipeline pipeline;

    PrimarySource(Pipeline pipeline) {
        this.pipeline = pipeline;
    }

    @Override
    public boolean visit(ConfigNode node) {
        // Always false, whatever the node, so the walk goes on.
        return false;
    }
}
