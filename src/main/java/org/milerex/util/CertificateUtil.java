/*
 * Reads single attributes of a distinguished name, parsed with the Netscape LDAP DN class, and two
 * extensions of an X.509 certificate, decoded with Bouncy Castle. The extension reads unwrap the
 * DER octet string that getExtensionValue returns before parsing it. A decode failure is logged at
 * level -1 and reported as null, the same as an absent extension.
 */
package org.milerex.util;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Vector;

import netscape.ldap.util.DN;

import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

/**
 * Values read from a certificate or from its distinguished name.
 */
public final class CertificateUtil {

	/**
	 * The value of the last RDN whose type is one of types (case-insensitive), or null.
	 */
	private static String attribute(String dn, String... types) {
		String value = null;
		// Each RDN is checked against every alias, and a later match overwrites an earlier one:
		// for O=X, O=Y in the order getRDNs gives, organization returns Y.
		Vector rdns = new DN(dn).getRDNs();
		for (Object o : rdns) {
			String rdn = o.toString();
			int eq = rdn.indexOf('=');
			for (String type : types) {
				// eq > 0 skips RDNs with no '=' or with nothing before it; the value is everything
				// after the first '=', trimmed.
				if (eq > 0 && rdn.substring(0, eq).trim().equalsIgnoreCase(type)) {
					value = rdn.substring(eq + 1).trim();
				}
			}
		}
		return value;
	}

	public static String getCity(String dn) {
		return attribute(dn, "L");
	}

	public static String getStateOrProvince(String dn) {
		// Both the ST and S spellings of the type are accepted.
		return attribute(dn, "ST", "S");
	}

	public static String getPostalCode(String dn) {
		return attribute(dn, "POSTALCODE", "OID.2.5.4.17", "2.5.4.17");
	}

	public static String getCountryName(String dn) {
		return attribute(dn, "C");
	}

	public static String organization(String dn) {
		return attribute(dn, "O");
	}

	/**
	 * The authority key identifier: it names the issuer's key. Null when absent.
	 */
	public static byte[] getFingerprint(X509Certificate cert) {
		byte[] ext = cert.getExtensionValue(X509Extensions.AuthorityKeyIdentifier.getId());
		if (ext == null) return null;
		try {
			return AuthorityKeyIdentifier.getInstance(X509ExtensionUtil.fromExtensionValue(ext)).getKeyIdentifier();
		} catch (IOException e) {
			SignerUtil.log(e.toString(), -1);
			return null;
		}
	}

	/**
	 * The OCSP access location of the AuthorityInfoAccess extension, or null.
	 */
	public static String getOcspUrl(X509Certificate cert) {
		byte[] ext = cert.getExtensionValue(X509Extensions.AuthorityInfoAccess.getId());
		if (ext == null) return null;
		try {
			AccessDescription[] ads = AuthorityInformationAccess.getInstance(X509ExtensionUtil.fromExtensionValue(ext)).getAccessDescriptions();
			for (AccessDescription ad : ads) {
				GeneralName location = ad.getAccessLocation();
				// Only an OCSP entry given as a URI counts. Other access methods and non-URI
				// locations are skipped, and the first match wins.
				if (ad.getAccessMethod().equals(AccessDescription.id_ad_ocsp)
						&& location.getTagNo() == GeneralName.uniformResourceIdentifier) {
					return DERIA5String.getInstance(location.getName()).getString();
				}
			}
		} catch (IOException e) {
			SignerUtil.log(e.toString(), -1);
		}
		return null;
	}
}
