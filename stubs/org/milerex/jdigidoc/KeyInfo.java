/*
 * Stand-in for the DDOC (DIGIDOC-XML 1.1) library org.milerex.jdigidoc, which no registry serves.
 * Written from its callers in this program; only the members they call, under the names they use.
 */
package org.milerex.jdigidoc;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The signer's certificate.
 */
public class KeyInfo {
	X509Certificate certificate;

	public KeyInfo(X509Certificate certificate) {
		this.certificate = certificate;
	}

	Element toXml(Document d) {
		Element e = SignedDoc.element(d, "KeyInfo", null);
		Element data = SignedDoc.element(d, "X509Data", null);
		try {
			data.appendChild(SignedDoc.element(d, "X509Certificate", Base64.getEncoder().encodeToString(this.certificate.getEncoded())));
		} catch (CertificateEncodingException ex) {
			throw new DigiDocException(62, ex.getMessage(), ex);
		}
		e.appendChild(data);
		return e;
	}
}
