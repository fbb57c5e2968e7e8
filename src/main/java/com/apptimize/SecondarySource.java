package com.apptimize;

/**
 * {@link Pipeline} step that takes the children of the visited node for the walk below it.
 */
class SecondarySource implements NodeVisitor {
    final Pipeline pipeline;

    SecondarySource(Pipeline pipeline) {
        this.pipeline = pipeline;
    }

    @Override
    public boolean visit(ConfigNode node) {
        // Pushed here and popped by SecondaryTarget, so the two must run in pairs for each node.
        pipeline.pending.push(node.getChildren());
        return false;
    }
}
