package org.milerex.pkcs7signer;

import java.io.ByteArrayOutputStream;

/**
 * Immutable pair of a status and a byte buffer.
 */
public final class TaggedStream {
	private int status;
	private ByteArrayOutputStream buffer;
	
	/**
	 * TaggedStream unmodifiable constructor
	 * @param status (1 ok, negative on failure)
	 * @param buffer
	 */
	public TaggedStream(int status, ByteArrayOutputStream buffer) {
		this.status = status;
		this.buffer = buffer;
	}

	/**
	 * Returns the status (1 ok, negative on failure)
	 * @return
	 */
	public final int getStatus() { return this.status; }
	
	/**
	 * Returns the ByteArrayOutputStream buffer
	 * @return
	 */
	public final ByteArrayOutputStream getBuffer() { return this.buffer; }
}
