/*
 * Mutable holder for a signing session's certificate, timestamp, OCSP response bytes and a
 * TimestampServer status value. Every field starts null, and each setter stores the given
 * reference as is.
 */
package org.milerex.pkcs7signer;

import java.security.cert.X509Certificate;
import java.util.Date;

public final class SigningContext {

    private TimestampServer certStatus;
    // Certificate
    private X509Certificate certificate;
    private Date timestamp;
    // the OCSP response
    private byte[] ocspResponse;

    public SigningContext() {
        certStatus = null;
        certificate = null;
        timestamp = null;
        ocspResponse = null;
    }

    public final TimestampServer getCertStatus() {
        return certStatus;
    }

    public final X509Certificate getCertificate() {
        return certificate;
    }

    public final Date getTimestamp() {
        return timestamp;
    }

    public final byte[] getOcspResponse() {
        return ocspResponse;
    }

    public final void setCertStatus(TimestampServer pCertStatus) {
        certStatus = pCertStatus;
    }

    public final void setCertificate(X509Certificate pCertificate) {
        certificate = pCertificate;
    }

    public final void setTimestamp(Date pTimestamp) {
        timestamp = pTimestamp;
    }

    /**
     * The array is kept by reference, so later changes by the caller show through getOcspResponse.
     */
    public final void setOcspResponse(byte[] pOcspResponse) {
        ocspResponse = pOcspResponse;
    }

}
