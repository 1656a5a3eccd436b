/*
 * Wraps one string that is set at construction and read through getValue.
 */
package org.milerex.pkcs7signer;

public final class StringHolder {
	private String value;

	public StringHolder(String value) {
		this.value = value;
	}

	public final String getValue() {
		return this.value;
	}
}
