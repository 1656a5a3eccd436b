package org.milerex.util;

/**
 * Maps certificate revocation reason codes to their names.
 */
public final class CrlReason {
    /**
     * Returns the Certificate Revocation List Reason string corresponding to the specified id
     * @param bit ASN.1 integer number representing the revocation reason
     * @return the reason name, "unspecified" for unknown codes
     */
    public static String reasonName(int bit) {
        String reason = "unspecified";
        switch(bit) {
        case 0: reason = "unspecified";
                break;
        case 1: reason = "keyCompromise";
                break;
        case 2: reason = "cACompromise";
                break;
        case 3: reason = "affiliationChanged";
                break;
        case 4: reason = "superseded";
                break;
        case 5: reason = "cessationOfOperation";
                break;
        case 6: reason = "certificateHold";
                break;
        case 8: reason = "removeFromCRL";
                break;
        case 9: reason = "privilegeWithdrawn";
                break;
        case 10: reason = "aACompromise";
                break;
        default: reason = "unspecified";
                 break;
        }
        return reason;
    }
}
