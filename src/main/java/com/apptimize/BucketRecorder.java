package com.apptimize;

/**
 * Merges the SDK parameters of the walked parameter nodes into a builder, unless a node lies in a variant
 * that is not shown to the user.
 */
class BucketRecorder extends ParameterVisitor {
    private final ConfigBuilder state;
    private BucketResolver buckets;

    BucketRecorder(ConfigBuilder state) {
        this.state = state;
    }

    @Override
    public boolean visit(SdkParametersNode data) {
        // Nodes outside any variant are always merged. A node inside a variant is merged only if
        // it and every level above it are visible.
        if (buckets.getVariant(data) == null || buckets.isShown(data)) {
            state.mergeFrom(data.getParameters());
        }
        return false;
    }

    /**
     * This must be called before visit, which dereferences buckets.
     */
    static BucketResolver setBuckets(BucketRecorder recorder, BucketResolver buckets) {
        recorder.buckets = buckets;
        return buckets;
    }
}
