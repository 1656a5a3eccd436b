/*
 * Stand-in for the DDOC (DIGIDOC-XML 1.1) library org.milerex.jdigidoc, which no registry serves.
 * Written from its callers in this program; only the members they call, under the names they use.
 */
package org.milerex.jdigidoc;

import java.util.Base64;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A reference of SignedInfo: to a data file or to the SignedProperties.
 */
public class Reference {
	static final String SIGNED_PROPERTIES = "http://uri.etsi.org/01903/v1.1.1#SignedProperties";
	DataFile dataFile;
	SignedProperties signedProperties;
	String uri;
	byte[] digest;

	Reference() {
	}

	public Reference(SignedInfo si, DataFile dataFile) {
		this.dataFile = dataFile;
		this.uri = "#" + dataFile.id;
	}

	public Reference(SignedInfo si, SignedProperties signedProperties) {
		this.signedProperties = signedProperties;
		this.uri = "#" + signedProperties.signature.id + "-SignedProperties";
	}

	/**
	 * The digest as signed: taken when the SignedInfo is first canonicalized, or as read.
	 */
	byte[] digest() {
		if (this.digest == null) {
			this.digest = (this.dataFile != null) ? this.dataFile.digest : SignedDoc.sha1(this.signedProperties.canonical());
		}
		return this.digest;
	}

	Element toXml(Document d) {
		Element e = SignedDoc.element(d, "Reference", null);
		if (this.signedProperties != null) e.setAttribute("Type", SIGNED_PROPERTIES);
		e.setAttribute("URI", this.uri);
		Element m = SignedDoc.element(d, "DigestMethod", null);
		m.setAttribute("Algorithm", "http://www.w3.org/2000/09/xmldsig#sha1");
		e.appendChild(m);
		e.appendChild(SignedDoc.element(d, "DigestValue", Base64.getEncoder().encodeToString(digest())));
		return e;
	}
}
