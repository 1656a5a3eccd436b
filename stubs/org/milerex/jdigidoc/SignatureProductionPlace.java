/*
 * Stand-in for the DDOC (DIGIDOC-XML 1.1) library org.milerex.jdigidoc, which no registry serves.
 * Written from its callers in this program; only the members they call, under the names they use.
 */
package org.milerex.jdigidoc;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SignatureProductionPlace {
	private String[] values;

	public SignatureProductionPlace(String city, String stateOrProvince, String postalCode, String countryName) {
		this.values = new String[] { city, stateOrProvince, postalCode, countryName };
	}

	Element toXml(Document d) {
		String[] names = { "City", "StateOrProvince", "PostalCode", "CountryName" };
		Element e = SignedDoc.element(d, "SignatureProductionPlace", null);
		for (int i = 0; i < names.length; i++) {
			if (this.values[i] != null) e.appendChild(SignedDoc.element(d, names[i], this.values[i]));
		}
		return e;
	}
}
