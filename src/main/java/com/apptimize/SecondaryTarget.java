package com.apptimize;

/**
 * {@link Pipeline} step that runs the whole pipeline on each child taken by {@link SecondarySource}.
 */
class SecondaryTarget implements NodeVisitor {
    final Pipeline pipeline;

    SecondaryTarget(Pipeline pipeline) {
        this.pipeline = pipeline;
    }

    @Override
    public boolean visit(ConfigNode node) {
        // The pop comes before the children are walked, so their own pushes and pops nest above
        // this list and leave the stack as they found it.
        for (ConfigNode child : pipeline.pending.pop()) {
            child.accept(pipeline);
        }
        return false;
    }
}
