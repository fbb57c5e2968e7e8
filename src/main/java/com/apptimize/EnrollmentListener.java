/*
 * Callback for variant enrollment and unenrollment; unenrollment also carries a reason.
 */
package com.apptimize;

public interface EnrollmentListener {
    void onEnrolled(Variant variant);

    void onUnenrolled(Variant variant, Apptimize.UnenrollmentReason reason);
}
