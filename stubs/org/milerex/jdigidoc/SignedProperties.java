/*
 * Stand-in for the DDOC (DIGIDOC-XML 1.1) library org.milerex.jdigidoc, which no registry serves.
 * Written from its callers in this program; only the members they call, under the names they use.
 */
package org.milerex.jdigidoc;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Signing time, signing certificate digest, production place and roles.
 */
public class SignedProperties {
	Signature signature;
	X509Certificate certificate;
	String[] roles;
	SignatureProductionPlace place;
	Date signingTime = new Date((System.currentTimeMillis() / 1000) * 1000);
	Element parsed;

	public SignedProperties(Signature signature, X509Certificate certificate, String[] roles, SignatureProductionPlace place) {
		this.signature = signature;
		this.certificate = certificate;
		this.roles = roles;
		this.place = place;
	}

	static SimpleDateFormat timeFormat() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	byte[] canonical() {
		return (this.parsed != null) ? SignedDoc.canonicalize(this.parsed) : SignedDoc.canonicalStandalone(this);
	}

	Element toXml(Document d) {
		Element e = SignedDoc.element(d, "SignedProperties", null);
		e.setAttribute("Id", this.signature.id + "-SignedProperties");
		e.setAttribute("Target", "#" + this.signature.id);
		Element ssp = SignedDoc.element(d, "SignedSignatureProperties", null);
		ssp.appendChild(SignedDoc.element(d, "SigningTime", timeFormat().format(this.signingTime)));
		Element sc = SignedDoc.element(d, "SigningCertificate", null);
		Element cert = SignedDoc.element(d, "Cert", null);
		Element cd = SignedDoc.element(d, "CertDigest", null);
		Element m = SignedDoc.element(d, "DigestMethod", null);
		m.setAttribute("Algorithm", "http://www.w3.org/2000/09/xmldsig#sha1");
		cd.appendChild(m);
		try {
			cd.appendChild(SignedDoc.element(d, "DigestValue",
					Base64.getEncoder().encodeToString(SignedDoc.sha1(this.certificate.getEncoded()))));
		} catch (CertificateEncodingException ex) {
			throw new DigiDocException(62, ex.getMessage(), ex);
		}
		cert.appendChild(cd);
		Element is = SignedDoc.element(d, "IssuerSerial", null);
		is.appendChild(SignedDoc.element(d, "X509IssuerName", this.certificate.getIssuerX500Principal().getName()));
		is.appendChild(SignedDoc.element(d, "X509SerialNumber", this.certificate.getSerialNumber().toString()));
		cert.appendChild(is);
		sc.appendChild(cert);
		ssp.appendChild(sc);
		if (this.place != null) ssp.appendChild(this.place.toXml(d));
		if (this.roles != null) {
			Element sr = SignedDoc.element(d, "SignerRole", null);
			Element crs = SignedDoc.element(d, "ClaimedRoles", null);
			for (String role : this.roles) crs.appendChild(SignedDoc.element(d, "ClaimedRole", role));
			sr.appendChild(crs);
			ssp.appendChild(sr);
		}
		e.appendChild(ssp);
		e.appendChild(SignedDoc.element(d, "SignedDataObjectProperties", null));
		return e;
	}
}
