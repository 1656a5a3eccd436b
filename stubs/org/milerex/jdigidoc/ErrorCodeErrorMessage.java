/*
 * Stand-in for the DDOC (DIGIDOC-XML 1.1) library org.milerex.jdigidoc, which no registry serves.
 * Written from its callers in this program; only the members they call, under the names they use.
 */
package org.milerex.jdigidoc;

/**
 * A code with its message.
 */
public class ErrorCodeErrorMessage {
	private int code;
	private String message;

	public ErrorCodeErrorMessage(int code, String message) {
		this.code = code;
		this.message = message;
	}
}
