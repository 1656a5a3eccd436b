/*
 * Stand-in for the DDOC (DIGIDOC-XML 1.1) library org.milerex.jdigidoc, which no registry serves.
 * Written from its callers in this program; only the members they call, under the names they use.
 */
package org.milerex.jdigidoc;

/**
 * An error of the DDOC library, with one of the codes OcspChecker describes.
 */
public class DigiDocException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private int code;

	public DigiDocException(int code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public int getCode() {
		return this.code;
	}

	public int a() {
		return this.code;
	}
}
