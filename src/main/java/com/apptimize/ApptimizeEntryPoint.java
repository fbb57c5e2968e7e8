package com.apptimize;

/**
 * Holder of an opaque flag (always false) that only guards a dead branch.
 */
final class ApptimizeEntryPoint {
    /**
     * Package-private and static, so classes in this package read it directly.
     */
    static boolean retryFlag;

    private ApptimizeEntryPoint() {
    }
}
