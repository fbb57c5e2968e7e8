package com.apptimize;

import java.util.Date;

/**
 * What the app may know about one test the user is enrolled in: the test and its variant, when the test
 * started and the user enrolled, whether the app ran it, and for which customer user and environment.
 */
public class ApptimizeTestInfo {
    /**
     * Every field is final and set once in the constructor; the class exposes only getters.
     */
    final String testName;
    final long variantId;
    final String testType;
    final String variantName;
    /**
     * Boxed, so unlike variantId it may hold null.
     */
    final Long testId;
    final Date testStartedDate;
    final Date enrolledDate;
    final boolean participated;
    final long cycle;
    final int variantIndex;
    final int assignedVariantIndex;
    final String customerUserId;
    final String environmentName;

    /**
     * Package-private: only SDK code creates these, and the app only receives them.
     */
    ApptimizeTestInfo(String testName, long variantId, String testType, String variantName, Long testId,
                      Date testStartedDate, Date enrolledDate, boolean participated, long cycle, int variantIndex,
                      int assignedVariantIndex, String customerUserId, String environmentName) {
        this.testName = testName;
        this.variantId = variantId;
        this.testType = testType;
        this.variantName = variantName;
        this.testId = testId;
        this.testStartedDate = testStartedDate;
        this.enrolledDate = enrolledDate;
        this.participated = participated;
        this.cycle = cycle;
        this.variantIndex = variantIndex;
        this.assignedVariantIndex = assignedVariantIndex;
        this.customerUserId = customerUserId;
        this.environmentName = environmentName;
    }

    public String getTestName() {
        return testName;
    }

    public String getEnrolledVariantName() {
        return variantName;
    }

    /** Whether the app has run this test for the user. */
    public boolean userHasParticipated() {
        return participated;
    }
}
