/*
 * Checked exception declaring no members, so it carries no message of its own.
 */
package org.milerex.pkcs7signer;

@SuppressWarnings("serial")
public final class SignerException extends Exception {
}
