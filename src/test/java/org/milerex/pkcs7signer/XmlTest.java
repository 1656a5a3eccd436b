/*
 * Signs an XML invoice in batch as an enveloped XAdES signature, validates it with the JDK XML
 * signature API, and decodes the embedded time stamp and OCSP response. parse reads files
 * namespace-aware, and text pulls whitespace-free text from the first XAdES element of a name so
 * base64 values can be decoded. The test then adds a second signature, checks that no Id repeats,
 * and checks that a signed file is refused without -add_signature.
 */
package org.milerex.pkcs7signer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.MessageDigest;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.Test;
import org.milerex.TestEnv;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.sun.org.apache.xml.internal.security.c14n.Canonicalizer;

/**
 * Enveloped XAdES signatures.
 */
public class XmlTest {
	static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";

	static Document parse(File f) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed: the getElementsByTagNameNS lookups find nothing in a
		// document parsed without it.
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(f);
	}

	static String text(Document d, String name) {
		// Takes only the first match and strips all whitespace, line breaks included, so the basic
		// Base64 decoder used for the OCSP value accepts the text; a name with no match throws a
		// NullPointerException.
		return d.getElementsByTagNameNS(XADES, name).item(0).getTextContent().replaceAll("\\s", "");
	}

	@Test
	public void envelopedSignatureValidatesWithTimeStampAndOcspAndIsOverSigned() throws Exception {
		File dir = TestEnv.folder("xml");
		TestEnv.write(new File(dir, "inv.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<invoice><total>10.50</total></invoice>\n");
		TestEnv.user(dir, "u1", "signer", "1234");
		assertEquals(0, TestEnv.run(dir, "-batch", "-uid=u1", "-file=inv.xml", "-xml", "-tsa", "-add_ocsp").exit);
		File signed = new File(dir, "inv.xml.signed.xml");
		// A DOM parsed without a schema knows no ID attributes, so the next step marks the Id of
		// SignedProperties as one; otherwise the signature's Reference to it cannot be resolved
		// during validation.
		Document d = parse(signed);
		((Element) d.getElementsByTagNameNS(XADES, "SignedProperties").item(0)).setIdAttributeNS(null, "Id", true);
		Element sig = (Element) d.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
		DOMValidateContext ctx = new DOMValidateContext(TestEnv.cert("signer").getPublicKey(), sig);
		ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
		assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx).validate(ctx));
		// The signature method must be RSA with SHA-256.
		assertEquals("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256",
				((Element) d.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureMethod").item(0)).getAttribute("Algorithm"));
		// the time stamp's imprint is the SHA-256 of the canonical SignatureValue element
		TimeStampToken token = new TimeStampToken(new CMSSignedData(java.util.Base64.getMimeDecoder().decode(text(d, "EncapsulatedTimeStamp"))));
		ByteArrayOutputStream c14n = new ByteArrayOutputStream();
		// canonicalizeSubtree writes the inclusive canonical form of the first SignatureValue
		// element into c14n.
		Canonicalizer.getInstance("http://www.w3.org/TR/2001/REC-xml-c14n-20010315")
				.canonicalizeSubtree(d.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue").item(0), c14n);
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(c14n.toByteArray()),
				token.getTimeStampInfo().getMessageImprintDigest());
		// The first child node of SignatureTimeStamp must itself be the ds:CanonicalizationMethod
		// element; a text node there would make this cast fail.
		Element stampC14n = (Element) d.getElementsByTagNameNS(XADES, "SignatureTimeStamp").item(0).getFirstChild();
		assertEquals("CanonicalizationMethod", stampC14n.getLocalName());
		assertEquals(XMLSignature.XMLNS, stampC14n.getNamespaceURI());
		OCSPResp ocsp = new OCSPResp(java.util.Base64.getDecoder().decode(text(d, "EncapsulatedOCSPValue")));
		// Status 0 is the successful status of an OCSP response.
		assertEquals(0, ocsp.getStatus());
		// Over-signing writes the output with .signed.xml appended again, holding two Signature
		// elements.
		assertEquals(0, TestEnv.run(dir, "-batch", "-uid=u1", "-file=inv.xml.signed.xml", "-xml", "-add_signature").exit);
		Document twice = parse(new File(dir, "inv.xml.signed.xml.signed.xml"));
		assertEquals(2, twice.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").getLength());
		// each Id of the document is given once
		java.util.HashSet<String> ids = new java.util.HashSet<String>();
		org.w3c.dom.NodeList all = twice.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			// getAttribute gives an empty string where no Id is present, so those are skipped; add
			// returns false on a repeat, failing with that Id as the message.
			String id = ((Element) all.item(i)).getAttribute("Id");
			assertTrue(id, id.isEmpty() || ids.add(id));
		}
		// a signed file is not signed again without -add_signature
		assertEquals(10, TestEnv.run(dir, "-batch", "-uid=u1", "-file=inv.xml.signed.xml", "-xml", "-overwrite").exit);
	}
}
