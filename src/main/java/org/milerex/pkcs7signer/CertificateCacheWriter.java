/*
 * Writes one CertificateInfo into the "Certificate data" section of the INI file named at
 * construction, then saves it; each call overwrites the same keys.
 */
package org.milerex.pkcs7signer;

import org.milerex.util.INIFile;

public final class CertificateCacheWriter {
	private INIFile iniFile;

	public CertificateCacheWriter(String certcacheFilePath) {
		this.iniFile = new INIFile(certcacheFilePath);
	}

	public final void writeCertificateData(CertificateInfo cs) {
		this.iniFile.setProperty("Certificate data", "card_type", cs.getCardType(), null);
		this.iniFile.setProperty("Certificate data", "card_serial", cs.getTokenSerial(), null);
		this.iniFile.setProperty("Certificate data", "pkcs11_dll", cs.getPkcs11Dll(), null);
		this.iniFile.setProperty("Certificate data", "serial_number", cs.getSerialNumber(), null);
		this.iniFile.setProperty("Certificate data", "issuer", cs.getIssuer(), null);
		this.iniFile.setProperty("Certificate data", "valid_to", cs.getValidTo().toString(), null);
		// Expiry is stored twice, as Date text and as milliseconds, which is the form
		// findCertificateKey and findWindowsKey compare with getNotAfter().getTime().
		this.iniFile.setProperty("Certificate data", "valid_to_long", cs.getValidTo().getTime(), null);
		this.iniFile.setProperty("Certificate data", "subject", cs.getSubject(), null);
		// The cached PIN is blanked whenever certificate data is written.
		this.iniFile.setProperty("Certificate data", "pincache", "", null);
		this.iniFile.save();
	}
}
