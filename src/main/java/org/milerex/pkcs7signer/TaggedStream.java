package org.milerex.pkcs7signer;

import java.io.ByteArrayOutputStream;

/**
 * Immutable pair of a length and a byte buffer.
 */
public final class TaggedStream {
	private int length;
	private ByteArrayOutputStream buffer;
	
	/**
	 * TaggedStream unmodifiable constructor
	 * @param length (of buffer)
	 * @param buffer
	 */
	public TaggedStream(int length, ByteArrayOutputStream buffer) {
		this.length = length;
		this.buffer = buffer;
	}

	/**
	 * Returns the length (of buffer)
	 * @return
	 */
	public final int getLength() { return this.length; }
	
	/**
	 * Returns the ByteArrayOutputStream buffer
	 * @return
	 */
	public final ByteArrayOutputStream getBuffer() { return this.buffer; }
}
