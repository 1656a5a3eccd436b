/*
 * Stand-in for the DDOC (DIGIDOC-XML 1.1) library org.milerex.jdigidoc, which no registry serves.
 * Written from its callers in this program; only the members they call, under the names they use.
 */
package org.milerex.jdigidoc.factory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.OCSPReqGenerator;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.SingleResp;
import org.bouncycastle.ocsp.UnknownStatus;
import org.milerex.jdigidoc.DigiDocException;
import org.milerex.jdigidoc.SignedDoc;

/**
 * OCSP client: asks the responder for the status of a certificate issued by the CA.
 */
public class NotaryFactory {
	private String responderUrl;
	private X509Certificate caCert;
	private X509Certificate responderCert;

	public NotaryFactory(String responderUrl, X509Certificate caCert, X509Certificate responderCert) {
		this.responderUrl = responderUrl;
		this.caCert = caCert;
		this.responderCert = responderCert;
	}

	/**
	 * Returns when the responder answers good; else throws with 118.. (revoked, the message is
	 * the revocation time), 128 (unknown) or the code of the failed step.
	 */
	public void checkCertificate(X509Certificate cert) {
		byte[] nonce;
		try {
			nonce = SignedDoc.digest(Long.toString(System.nanoTime()).getBytes());
		} catch (java.security.NoSuchAlgorithmException ex) {
			throw new DigiDocException(65, ex.toString(), ex);
		}
		checkConfirmation(query(cert, nonce), nonce, cert);
	}

	/**
	 * The encoded response confirming cert, its nonce the one given.
	 */
	public byte[] getConfirmation(byte[] nonce, X509Certificate cert) {
		byte[] response = query(cert, nonce);
		checkConfirmation(response, nonce, cert);
		return response;
	}

	/**
	 * Checks an encoded response: successful, signed by the responder, the nonce, status good.
	 */
	public void checkConfirmation(byte[] response, byte[] nonce, X509Certificate cert) {
		BasicOCSPResp basic;
		try {
			OCSPResp resp = new OCSPResp(response);
			if (resp.getStatus() != 0) throw new DigiDocException(84, "OCSP response status " + resp.getStatus(), null);
			basic = (BasicOCSPResp) resp.getResponseObject();
			X509Certificate signer = this.responderCert;
			if (signer == null) signer = basic.getCerts("BC")[0];
			if (!basic.verify(signer.getPublicKey(), "BC")) throw new DigiDocException(70, "Bad OCSP response signature", null);
		} catch (DigiDocException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new DigiDocException(72, ex.toString(), ex);
		}
		X509Extension ext = (basic.getResponseExtensions() == null) ? null
				: basic.getResponseExtensions().getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		if (ext == null || !SignedDoc.compareDigests(nonce, ext.getValue().getOctets())) {
			throw new DigiDocException(71, "OCSP nonce does not match", null);
		}
		for (SingleResp single : basic.getResponses()) {
			if (!single.getCertID().getSerialNumber().equals(cert.getSerialNumber())) continue;
			Object status = single.getCertStatus();
			if (status instanceof RevokedStatus) {
				RevokedStatus revoked = (RevokedStatus) status;
				int reason = revoked.hasRevocationReason() ? revoked.getRevocationReason() : 0;
				// the codes run 118..127 over the reasons 0..6 and 8..10 (7 is not assigned)
				throw new DigiDocException(118 + (reason > 7 ? reason - 1 : reason), revoked.getRevocationTime().toString(), null);
			}
			if (status instanceof UnknownStatus) throw new DigiDocException(128, "unknown", null);
			return;
		}
		throw new DigiDocException(128, "No status for the certificate", null);
	}

	private byte[] query(X509Certificate cert, byte[] nonce) {
		if (this.responderUrl == null || this.caCert == null) {
			throw new DigiDocException(67, "No OCSP responder or CA certificate in digidoc.ini", null);
		}
		byte[] request;
		try {
			Security.addProvider(new BouncyCastleProvider());
			OCSPReqGenerator gen = new OCSPReqGenerator();
			gen.addRequest(new CertificateID(CertificateID.HASH_SHA1, this.caCert, cert.getSerialNumber()));
			Hashtable exts = new Hashtable();
			exts.put(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, new X509Extension(false, new DEROctetString(nonce)));
			gen.setRequestExtensions(new X509Extensions(exts));
			request = gen.generate().getEncoded();
		} catch (Exception ex) {
			throw new DigiDocException(65, ex.toString(), ex);
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(this.responderUrl).openConnection();
			conn.setDoOutput(true);
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setRequestProperty("Content-Type", "application/ocsp-request");
			OutputStream os = conn.getOutputStream();
			os.write(request);
			os.close();
			InputStream is = conn.getInputStream();
			byte[] response = is.readAllBytes();
			is.close();
			return response;
		} catch (Exception ex) {
			throw new DigiDocException(66, ex.toString(), ex);
		}
	}
}
