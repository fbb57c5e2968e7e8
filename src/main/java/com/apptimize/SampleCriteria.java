package com.apptimize;

/**
 * How {@link UserSampler} may sample: whether it skips random sampling, and whether it may include the user.
 */
final class SampleCriteria {
    private final boolean bypassesSampling;
    private final boolean allowsInclusion;

    SampleCriteria(boolean bypassesSampling, boolean allowsInclusion) {
        this.bypassesSampling = bypassesSampling;
        this.allowsInclusion = allowsInclusion;
    }

    boolean bypassesSampling() {
        return bypassesSampling;
    }

    boolean allowsInclusion() {
        return allowsInclusion;
    }
}
