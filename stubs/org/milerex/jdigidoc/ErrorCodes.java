/*
 * Stand-in for the DDOC (DIGIDOC-XML 1.1) library org.milerex.jdigidoc, which no registry serves.
 * Written from its callers in this program; only the members they call, under the names they use.
 */
package org.milerex.jdigidoc;

/**
 * Holder of the library's error codes.
 */
public class ErrorCodes {
	public static final int ERR_DIGEST_COMPARE = 79;
	public static final int ERR_SIGNATURE = 81;
	public static final int ERR_CERT_EXPIRED = 82;
	public static final int ERR_NO_CONFIRMATION = 90;
}
