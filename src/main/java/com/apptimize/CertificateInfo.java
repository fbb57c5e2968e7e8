package com.apptimize;

import java.security.cert.X509Certificate;

/**
 * Detail of a SIGNATURE report: the signing certificate that did not match.
 */
final class CertificateInfo {
    final X509Certificate certificate;

    CertificateInfo(X509Certificate certificate) {
        this.certificate = certificate;
    }

    @Override
    public String toString() {
        // Gives the subject, then the issuer, both as X.500 distinguished names.
        return certificate.getSubjectX500Principal().getName() + " / " + certificate.getIssuerX500Principal().getName();
    }
}
