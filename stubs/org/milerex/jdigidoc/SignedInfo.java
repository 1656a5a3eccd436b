/*
 * Stand-in for the DDOC (DIGIDOC-XML 1.1) library org.milerex.jdigidoc, which no registry serves.
 * Written from its callers in this program; only the members they call, under the names they use.
 */
package org.milerex.jdigidoc;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SignedInfo {
	String signatureMethod;
	String canonicalizationMethod;
	ArrayList<Reference> references = new ArrayList<Reference>();
	Element parsed;

	public SignedInfo(Signature signature, String signatureMethod, String canonicalizationMethod) {
		this.signatureMethod = signatureMethod;
		this.canonicalizationMethod = canonicalizationMethod;
	}

	public void a(Reference reference) {
		this.references.add(reference);
	}

	/**
	 * The canonical bytes of SignedInfo: what the RSA-SHA1 signature is made over.
	 */
	public byte[] e() {
		return (this.parsed != null) ? SignedDoc.canonicalize(this.parsed) : SignedDoc.canonicalStandalone(this);
	}

	Element toXml(Document d) {
		Element e = SignedDoc.element(d, "SignedInfo", null);
		Element c = SignedDoc.element(d, "CanonicalizationMethod", null);
		c.setAttribute("Algorithm", this.canonicalizationMethod);
		e.appendChild(c);
		Element m = SignedDoc.element(d, "SignatureMethod", null);
		m.setAttribute("Algorithm", this.signatureMethod);
		e.appendChild(m);
		for (Reference r : this.references) e.appendChild(r.toXml(d));
		return e;
	}
}
