package org.milerex.pkcs7signer;

/**
 * Immutable pair of a code and a string.
 */
public final class TaggedString {
	private int code;
	private String string;

	/**
	 * Constructor (unmodifiable class)
	 * @param code
	 * @param string
	 */
	public TaggedString(int code, String string) {
		this.code = code;
		this.string = string;
	}
	
	/**
	 * Returns the code
	 * @return
	 */
	public final int getCode() { return this.code; }
	
	/**
	 * Returns the string
	 * @return
	 */
	public final String getString() { return this.string; }
}
