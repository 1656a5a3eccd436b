package org.milerex.util;

import org.bouncycastle.asn1.x509.CRLReason;

/**
 * Maps certificate revocation reason codes to their names.
 */
public final class CrlReason {
    /**
     * Returns the Certificate Revocation List Reason string corresponding to the specified id
     * @param reasonCode ASN.1 integer number representing the revocation reason
     * @return the reason name, "unspecified" for unknown codes
     */
    public static String reasonName(int reasonCode) {
        String reason = "unspecified";
        switch(reasonCode) {
        case CRLReason.unspecified: reason = "unspecified";
                break;
        case CRLReason.keyCompromise: reason = "keyCompromise";
                break;
        case CRLReason.cACompromise: reason = "cACompromise";
                break;
        case CRLReason.affiliationChanged: reason = "affiliationChanged";
                break;
        case CRLReason.superseded: reason = "superseded";
                break;
        case CRLReason.cessationOfOperation: reason = "cessationOfOperation";
                break;
        case CRLReason.certificateHold: reason = "certificateHold";
                break;
        case CRLReason.removeFromCRL: reason = "removeFromCRL";
                break;
        case CRLReason.privilegeWithdrawn: reason = "privilegeWithdrawn";
                break;
        case CRLReason.aACompromise: reason = "aACompromise";
                break;
        default: reason = "unspecified";
                 break;
        }
        return reason;
    }
}
