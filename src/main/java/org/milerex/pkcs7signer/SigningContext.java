package org.milerex.pkcs7signer;

import java.security.cert.X509Certificate;
import java.util.Date;

public final class SigningContext {

    private TimestampServer privateKey;
    // Certificate
    private X509Certificate certificate;
    private Date timestamp;
    // digest
    private byte[] digest;

    public SigningContext() {
        privateKey = null;
        certificate = null;
        timestamp = null;
        digest = null;
    }

    public final TimestampServer getPrivateKey() {
        return privateKey;
    }

    public final X509Certificate getCertificate() {
        return certificate;
    }

    public final Date getTimestamp() {
        return timestamp;
    }

    public final byte[] getDigest() {
        return digest;
    }

    public final void setPrivateKey(TimestampServer pPrivateKey) {
        privateKey = pPrivateKey;
    }

    public final void setCertificate(X509Certificate pCertificate) {
        certificate = pCertificate;
    }

    public final void setTimestamp(Date pTimestamp) {
        timestamp = pTimestamp;
    }

    public final void setDigest(byte[] pDigest) {
        digest = pDigest;
    }

}
