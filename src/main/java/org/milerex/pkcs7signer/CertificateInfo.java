/*
 * Holds the lookup and display data of one token certificate, as built by TokenScanner.listCards:
 * the certificate, its serial, the common names of subject and issuer, its expiry, and the card
 * type, driver and token serial it came from. Values are fixed at construction and only getters
 * follow.
 */
package org.milerex.pkcs7signer;

import java.security.cert.X509Certificate;
import java.util.Date;

import org.milerex.util.SignerUtil;

public final class CertificateInfo {
	private X509Certificate certificate;
	private String tokenSerial;
	private int serialNumber;
	private String subject;
	private String issuer;
	private String pkcs11Dll;
	private String cardType;
	private Date validTo;

	public CertificateInfo(X509Certificate certificate, String pkcs11Dll, String cardType, long slotId, String tokenSerial) {
		this.certificate = certificate;
		this.pkcs11Dll = pkcs11Dll;
		// BigInteger.intValue keeps only the low 32 bits, so a long serial becomes a truncated and
		// possibly negative int; TokenScanner matches serials with the same truncation.
		this.serialNumber = certificate.getSerialNumber().intValue();
		this.cardType = cardType;
		this.subject = SignerUtil.commonName(certificate.getSubjectDN().toString());
		this.issuer = SignerUtil.commonName(certificate.getIssuerDN().toString());
		this.validTo = certificate.getNotAfter();
		this.tokenSerial = tokenSerial;
	}

	public final X509Certificate getCertificate() {
		return this.certificate;
	}

	public final int getSerialNumber() {
		return this.serialNumber;
	}

	public final String getTokenSerial() {
		return this.tokenSerial;
	}

	public final String getSubject() {
		return this.subject;
	}

	public final String getIssuer() {
		return this.issuer;
	}

	public final String getPkcs11Dll() {
		return this.pkcs11Dll;
	}

	public final String getCardType() {
		return this.cardType;
	}

	public final Date getValidTo() {
		return this.validTo;
	}
}
