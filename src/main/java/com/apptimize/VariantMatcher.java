/*
 * A VariantFilter that accepts a variant only when its id equals variantId. On a match it stores
 * that variant in the shared AtomicReference, so the caller can read it after filtering.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class VariantMatcher extends VariantFilter {
    final ExperimentConfig experimentConfig;
    final AtomicReference found;
    final long variantId;

    VariantMatcher(ExperimentConfig experimentConfig, long variantId, AtomicReference found) {
        this.experimentConfig = experimentConfig;
        this.variantId = variantId;
        this.found = found;
    }

    @Override // com.apptimize.VariantFilter
    public boolean matches(Variant variant) {
        // Non-matching variants leave found unchanged, and a later match overwrites an earlier
        // one.
        if (variant.getId() != this.variantId) {
            return false;
        }
        this.found.set(variant);
        return true;
    }
}
