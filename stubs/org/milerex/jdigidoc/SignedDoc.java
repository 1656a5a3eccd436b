/*
 * Stand-in for the DDOC (DIGIDOC-XML 1.1) library org.milerex.jdigidoc, which no registry serves.
 * Written from its callers in this program; only the members they call, under the names they use.
 */
package org.milerex.jdigidoc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.milerex.jdigidoc.factory.NotaryFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.org.apache.xml.internal.security.c14n.Canonicalizer;

/**
 * A DIGIDOC-XML 1.1 container: data files D0.. and signatures S0...
 */
public class SignedDoc {
	public static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";
	static final String C14N = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
	private String format;
	private String version;
	ArrayList<DataFile> dataFiles = new ArrayList<DataFile>();
	ArrayList<Signature> signatures = new ArrayList<Signature>();
	/** where a detached file is looked for when it is not where it was signed */
	public File containerDir = new File(".");

	public SignedDoc(String format, String version) {
		this.format = format;
		this.version = version;
	}

	public DataFile a(File file, String mimeType, String contentType) {
		DataFile df = new DataFile("D" + this.dataFiles.size(), file, mimeType, contentType);
		this.dataFiles.add(df);
		return df;
	}

	public Signature a(X509Certificate cert, String[] roles, SignatureProductionPlace place) {
		Signature sig = b(cert, roles, place);
		a(sig);
		return sig;
	}

	/**
	 * A signature over every data file, not yet added.
	 */
	public Signature b(X509Certificate cert, String[] roles, SignatureProductionPlace place) {
		Signature sig = new Signature(this);
		sig.a(e());
		SignedInfo si = new SignedInfo(sig, DSIG + "rsa-sha1", C14N);
		for (DataFile df : this.dataFiles) si.a(new Reference(si, df));
		sig.a(new KeyInfo(cert));
		SignedProperties sp = new SignedProperties(sig, cert, roles, place);
		si.a(new Reference(si, sp));
		sig.a(si);
		sig.a(sp);
		return sig;
	}

	public void a(Signature sig) {
		this.signatures.add(sig);
	}

	public String e() {
		return "S" + this.signatures.size();
	}

	public DataFile a(int index) {
		return this.dataFiles.get(index);
	}

	public int b() {
		return this.dataFiles.size();
	}

	public int d() {
		return this.signatures.size();
	}

	/**
	 * Writes the container.
	 */
	public void a(File file) {
		Document d = newDocument();
		Element root = element(d, "SignedDoc", null);
		root.setAttribute("format", this.format);
		root.setAttribute("version", this.version);
		d.appendChild(root);
		for (DataFile df : this.dataFiles) root.appendChild(df.toXml(d));
		for (Signature sig : this.signatures) root.appendChild(sig.toXml(d));
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.transform(new DOMSource(d), new StreamResult(file));
		} catch (Exception ex) {
			throw new DigiDocException(11, ex.getMessage(), ex);
		}
	}

	/**
	 * Verifies every signature: data file digests, SignedProperties digest, the RSA-SHA1 value
	 * over canonical SignedInfo, the certificate at signing time and the OCSP confirmation.
	 * Returns the failures, empty when all holds.
	 */
	public ArrayList a(boolean checkDate, boolean demandConfirmation) {
		ArrayList errors = new ArrayList();
		if (this.signatures.isEmpty()) errors.add(new DigiDocException(98, "Not signed", null));
		for (Signature sig : this.signatures) {
			try {
				for (Reference r : sig.signedInfo.references) {
					byte[] now = (r.dataFile != null) ? r.dataFile.currentDigest(this.containerDir)
							: sha1(sig.signedProperties.canonical());
					if (!compareDigests(r.digest(), now)) {
						errors.add(new DigiDocException(ErrorCodes.ERR_DIGEST_COMPARE, "Bad digest for " + r.uri, null));
					}
				}
				X509Certificate cert = sig.keyInfo.certificate;
				java.security.Signature v = java.security.Signature.getInstance("SHA1withRSA");
				v.initVerify(cert.getPublicKey());
				v.update(sig.signedInfo.e());
				if (!v.verify(sig.signatureValue)) {
					errors.add(new DigiDocException(ErrorCodes.ERR_SIGNATURE, "Bad signature value of " + sig.id, null));
				}
				if (checkDate) {
					try {
						cert.checkValidity(sig.signedProperties.signingTime);
					} catch (GeneralSecurityException ex) {
						errors.add(new DigiDocException(ErrorCodes.ERR_CERT_EXPIRED, ex.getMessage(), ex));
					}
				}
				if (demandConfirmation) {
					if (sig.confirmation == null) {
						errors.add(new DigiDocException(ErrorCodes.ERR_NO_CONFIRMATION, "No OCSP confirmation for " + sig.id, null));
					} else {
						new Params("digidoc.ini").getNotaryFactory().checkConfirmation(sig.confirmation,
								sha1(sig.signatureValue), cert);
					}
				}
			} catch (DigiDocException ex) {
				errors.add(ex);
			} catch (GeneralSecurityException ex) {
				errors.add(new DigiDocException(ErrorCodes.ERR_SIGNATURE, ex.toString(), ex));
			}
		}
		return errors;
	}

	public static String c(byte[] data) {
		StringBuffer sb = new StringBuffer();
		for (byte b : data) sb.append(String.format("%02X", b & 0xff));
		return sb.toString();
	}

	public static byte[] digest(byte[] data) throws NoSuchAlgorithmException {
		return MessageDigest.getInstance("SHA-1").digest(data);
	}

	static byte[] sha1(byte[] data) {
		try {
			return digest(data);
		} catch (NoSuchAlgorithmException ex) {
			throw new DigiDocException(52, ex.getMessage(), ex);
		}
	}

	public static boolean compareDigests(byte[] a, byte[] b) {
		return a != null && Arrays.equals(a, b);
	}

	public static String formatDn(String dn) {
		return (dn == null) ? null : dn.replaceAll("\\s*,\\s*", ", ").trim();
	}

	/**
	 * A certificate from a PEM or DER file.
	 */
	public static X509Certificate readCertificate(String path) {
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		} catch (Exception ex) {
			throw new DigiDocException(62, "Could not read certificate " + path, ex);
		} finally {
			try { if (in != null) in.close(); } catch (IOException ex) {}
		}
	}

	static Document newDocument() {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			return f.newDocumentBuilder().newDocument();
		} catch (Exception ex) {
			throw new DigiDocException(75, ex.getMessage(), ex);
		}
	}

	/**
	 * An element of the container: DataFile and SignedDoc have no namespace, the rest XML-DSig.
	 */
	static Element element(Document d, String name, String text) {
		boolean plain = name.equals("SignedDoc") || name.equals("DataFile");
		Element e = plain ? d.createElementNS(null, name) : d.createElementNS(DSIG, name);
		if (text != null) e.setTextContent(text);
		return e;
	}

	static {
		try {
			// loading the JDK's XML-DSig canonicalizer registers the algorithms of its xmlsec
			TransformService.getInstance(CanonicalizationMethod.INCLUSIVE, "DOM");
		} catch (GeneralSecurityException ex) {
			throw new DigiDocException(86, ex.getMessage(), ex);
		}
	}

	static byte[] canonicalize(Node node) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Canonicalizer.getInstance(C14N).canonicalizeSubtree(node, out);
			return out.toByteArray();
		} catch (Exception ex) {
			throw new DigiDocException(87, ex.getMessage(), ex);
		}
	}

	/**
	 * The canonical form a part will have inside its Signature element, made before it is written.
	 */
	static byte[] canonicalStandalone(Object part) {
		Document d = newDocument();
		Element e = (part instanceof SignedInfo) ? ((SignedInfo) part).toXml(d) : ((SignedProperties) part).toXml(d);
		e.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", DSIG);
		d.appendChild(e);
		return canonicalize(e);
	}

	static java.util.Date parseTime(String s) {
		try {
			return SignedProperties.timeFormat().parse(s);
		} catch (ParseException ex) {
			throw new DigiDocException(45, ex.getMessage(), ex);
		}
	}
}
