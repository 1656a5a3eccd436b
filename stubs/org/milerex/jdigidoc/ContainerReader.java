/*
 * Stand-in for the DDOC (DIGIDOC-XML 1.1) library org.milerex.jdigidoc, which no registry serves.
 * Written from its callers in this program; only the members they call, under the names they use.
 */
package org.milerex.jdigidoc;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds a SignedDoc from a parsed container; the signatures keep their elements, so they are
 * verified and written back as they were read.
 */
public final class ContainerReader {

	public static SignedDoc read(Document d) {
		Element root = d.getDocumentElement();
		if (!"SignedDoc".equals(root.getLocalName())) {
			throw new DigiDocException(12, "Not a DIGIDOC-XML document", null);
		}
		SignedDoc sd = new SignedDoc(root.getAttribute("format"), root.getAttribute("version"));
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && "DataFile".equals(n.getLocalName())) {
				sd.dataFiles.add(DataFile.parse((Element) n));
			}
		}
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && "Signature".equals(n.getLocalName())) {
				sd.signatures.add(signature(sd, (Element) n));
			}
		}
		return sd;
	}

	private static Element child(Element e, String name) {
		return (Element) e.getElementsByTagNameNS(SignedDoc.DSIG, name).item(0);
	}

	private static byte[] base64(Element e) {
		return Base64.getMimeDecoder().decode(e.getTextContent());
	}

	private static Signature signature(SignedDoc sd, Element e) {
		try {
			Signature sig = new Signature(sd);
			sig.parsed = e;
			sig.a(e.getAttribute("Id"));
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(base64(child(e, "X509Certificate"))));
			sig.a(new KeyInfo(cert));
			Element spe = child(e, "SignedProperties");
			SignedProperties sp = new SignedProperties(sig, cert, null, null);
			sp.parsed = spe;
			sp.signingTime = SignedDoc.parseTime(child(spe, "SigningTime").getTextContent());
			sig.a(sp);
			Element sie = child(e, "SignedInfo");
			SignedInfo si = new SignedInfo(sig, child(sie, "SignatureMethod").getAttribute("Algorithm"),
					child(sie, "CanonicalizationMethod").getAttribute("Algorithm"));
			si.parsed = sie;
			for (Node n = sie.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (!(n instanceof Element) || !"Reference".equals(n.getLocalName())) continue;
				Element re = (Element) n;
				Reference r = new Reference();
				r.uri = re.getAttribute("URI");
				r.digest = base64(child(re, "DigestValue"));
				if (Reference.SIGNED_PROPERTIES.equals(re.getAttribute("Type"))) {
					r.signedProperties = sp;
				} else {
					for (DataFile df : sd.dataFiles) {
						if (r.uri.equals("#" + df.id)) r.dataFile = df;
					}
					if (r.dataFile == null) throw new DigiDocException(22, "No data file for " + r.uri, null);
				}
				si.a(r);
			}
			sig.a(si);
			sig.b(base64(child(e, "SignatureValue")));
			Element ocsp = child(e, "EncapsulatedOCSPValue");
			if (ocsp != null) sig.confirmation = base64(ocsp);
			return sig;
		} catch (java.security.cert.CertificateException ex) {
			throw new DigiDocException(62, ex.getMessage(), ex);
		}
	}
}
