/*
 * Stand-in for the DDOC (DIGIDOC-XML 1.1) library org.milerex.jdigidoc, which no registry serves.
 * Written from its callers in this program; only the members they call, under the names they use.
 */
package org.milerex.jdigidoc;

import java.util.Base64;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One XML-DSig signature of the container, with its signed and unsigned properties.
 */
public class Signature {
	SignedDoc signedDoc;
	String id;
	SignedInfo signedInfo;
	KeyInfo keyInfo;
	SignedProperties signedProperties;
	byte[] signatureValue;
	byte[] confirmation;
	Element parsed;

	public Signature(SignedDoc signedDoc) {
		this.signedDoc = signedDoc;
	}

	public void a(String id) {
		this.id = id;
	}

	public void a(KeyInfo keyInfo) {
		this.keyInfo = keyInfo;
	}

	public void a(SignedInfo signedInfo) {
		this.signedInfo = signedInfo;
	}

	public void a(SignedProperties signedProperties) {
		this.signedProperties = signedProperties;
	}

	public SignedInfo c() {
		return this.signedInfo;
	}

	public void b(byte[] signatureValue) {
		this.signatureValue = signatureValue;
	}

	/**
	 * Asks the OCSP responder of digidoc.ini to confirm the signer's certificate, the nonce
	 * bound to the signature value, and keeps the response in the unsigned properties.
	 */
	public void h() {
		this.confirmation = new Params("digidoc.ini").getNotaryFactory()
				.getConfirmation(SignedDoc.sha1(this.signatureValue), this.keyInfo.certificate);
	}

	Element toXml(Document d) {
		if (this.parsed != null) return (Element) d.importNode(this.parsed, true);
		Element e = SignedDoc.element(d, "Signature", null);
		e.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", SignedDoc.DSIG);
		e.setAttribute("Id", this.id);
		e.appendChild(this.signedInfo.toXml(d));
		Element v = SignedDoc.element(d, "SignatureValue", Base64.getEncoder().encodeToString(this.signatureValue));
		v.setAttribute("Id", this.id + "-SIG");
		e.appendChild(v);
		e.appendChild(this.keyInfo.toXml(d));
		Element o = SignedDoc.element(d, "Object", null);
		Element qp = SignedDoc.element(d, "QualifyingProperties", null);
		qp.setAttribute("Target", "#" + this.id);
		qp.appendChild(this.signedProperties.toXml(d));
		if (this.confirmation != null) {
			Element up = SignedDoc.element(d, "UnsignedProperties", null);
			up.setAttribute("Target", "#" + this.id);
			Element usp = SignedDoc.element(d, "UnsignedSignatureProperties", null);
			Element rv = SignedDoc.element(d, "RevocationValues", null);
			Element ov = SignedDoc.element(d, "OCSPValues", null);
			Element ev = SignedDoc.element(d, "EncapsulatedOCSPValue", Base64.getEncoder().encodeToString(this.confirmation));
			ev.setAttribute("Id", "N" + this.id.substring(1));
			ov.appendChild(ev);
			rv.appendChild(ov);
			usp.appendChild(rv);
			up.appendChild(usp);
			qp.appendChild(up);
		}
		o.appendChild(qp);
		e.appendChild(o);
		return e;
	}
}
