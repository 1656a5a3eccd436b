package org.milerex.pkcs7signer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.junit.After;
import org.junit.Test;
import org.milerex.TestEnv;

import com.sun.net.httpserver.HttpServer;

/**
 * The certificate checked by CRL or OCSP before signing.
 */
public class CheckTest {
	/**
	 * One hour in milliseconds, used as the offset for CRL dates.
	 */
	private static final long HOUR = 3600 * 1000L;

	@After
	public void reset() {
		// Settings is static and shared by all tests in the JVM, so the local CRL must not leak
		// into the next test.
		Settings.localCrlFile = null;
	}

	/** A CRL of the test CA, revoking serial for reason (none when serial is null). */
	static File crl(String name, BigInteger serial, int reason, long nextUpdate) throws Exception {
		// Adding the provider again is harmless, because Security.addProvider ignores a provider
		// that is already installed.
		Security.addProvider(new BouncyCastleProvider());
		X509V2CRLGenerator gen = new X509V2CRLGenerator();
		gen.setIssuerDN(TestEnv.cert("ca").getSubjectX500Principal());
		gen.setThisUpdate(new Date(System.currentTimeMillis() - HOUR));
		// nextUpdate is relative to now: HOUR gives a current CRL, and -HOUR / 2 gives one that
		// expired half an hour ago.
		gen.setNextUpdate(new Date(System.currentTimeMillis() + nextUpdate));
		gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
		if (serial != null) gen.addCRLEntry(serial, new Date(System.currentTimeMillis() - HOUR), reason);
		// Written in the shared WORK/tests folder rather than a test folder, so folder() calls do
		// not delete it.
		File f = new File(TestEnv.WORK, "tests/" + name + ".crl");
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(gen.generate(TestEnv.key("ca"), "BC").getEncoded());
		out.close();
		return f;
	}

	static int check(File crl, X509Certificate cert) {
		Settings.localCrlFile = crl.getPath();
		return CrlChecker.checkCertificate(cert);
	}

	@Test
	public void crlRules() throws Exception {
		X509Certificate cert = TestEnv.cert("signer");
		BigInteger serial = cert.getSerialNumber();
		// 100 is the result for a certificate not on the CRL; for a listed one, its CRL reason
		// code comes back.
		assertEquals(100, check(crl("empty", null, 0, HOUR), cert));
		assertEquals(CRLReason.keyCompromise, check(crl("revoked", serial, CRLReason.keyCompromise, HOUR), cert));
		// An entry with reason removeFromCRL counts as not revoked.
		assertEquals(100, check(crl("removed", serial, CRLReason.removeFromCRL, HOUR), cert));
		// -7 for a CRL past its nextUpdate, -6 for a file that does not exist.
		assertEquals(-7, check(crl("old", null, 0, -HOUR / 2), cert));
		assertEquals(-6, check(new File(TestEnv.WORK, "tests/none.crl"), cert));
		// from the distribution point of the certificate
		Settings.localCrlFile = null;
		assertEquals(100, CrlChecker.checkCertificate(cert));
		assertEquals(CRLReason.keyCompromise, CrlChecker.checkCertificate(TestEnv.cert("revoked")));
		// a certificate that names no distribution point
		assertEquals(-2, CrlChecker.checkCertificate(TestEnv.cert("tsa")));
	}

	@Test
	public void ocspStatusGoodAndRevoked() throws Exception {
		X509Certificate ca = TestEnv.cert("ca");
		assertEquals("good", new OcspChecker().checkOcspStatus(TestEnv.cert("signer"), ca, null).getCertStatus().getStatusText());
		assertEquals("revoked", new OcspChecker().checkOcspStatus(TestEnv.cert("revoked"), ca, null).getCertStatus().getStatusText());
		// The static form returns text: GOOD, or for a revoked certificate text that names the
		// reason.
		assertEquals("GOOD", OcspChecker.checkCertificate(TestEnv.cert("signer")));
		assertTrue(OcspChecker.checkCertificate(TestEnv.cert("revoked")).contains("keyCompromise"));
		// the caller's nonce goes out and comes back
		byte[] nonce = "caller's nonce".getBytes();
		SigningContext context = new OcspChecker().checkOcspStatus(TestEnv.cert("signer"), ca, nonce);
		assertEquals("good", context.getCertStatus().getStatusText());
		BasicOCSPResp response = (BasicOCSPResp) new OCSPResp(context.getOcspResponse()).getResponseObject();
		// The nonce extension's value is compared, as raw octets, with the bytes passed in.
		assertArrayEquals(nonce, response.getResponseExtensions().getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce).getValue().getOctets());
	}

	@Test
	public void ocspResponseWithoutContentLengthIsReadToItsEnd() throws Exception {
		// the responder's answer handed on in chunks, with no Content-Length
		HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Forwards each request to the responder on port 8319 and returns its bytes.
		chunked.createContext("/", exchange -> {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8319/").openConnection();
			c.setDoOutput(true);
			c.getOutputStream().write(exchange.getRequestBody().readAllBytes());
			byte[] answer = c.getInputStream().readAllBytes();
			// A length of 0 makes HttpServer send a chunked body with no Content-Length header.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		chunked.start();
		IniConfig xml = XadesSigner.xmlConfig;
		try {
			// Points the OCSP address at the forwarding server through a temporary configuration;
			// finally restores the old one.
			XadesSigner.xmlConfig = new IniConfig(TestEnv.write(new File(TestEnv.WORK, "tests/chunked.ini"),
					"[ocsp]\nocsp_address=http://127.0.0.1:" + chunked.getAddress().getPort() + "/\n").getPath());
			assertEquals("good", new OcspChecker().checkOcspStatus(TestEnv.cert("signer"), TestEnv.cert("ca"), null).getCertStatus().getStatusText());
		} finally {
			XadesSigner.xmlConfig = xml;
			chunked.stop(0);
		}
	}

	@Test
	public void goodCertificateSignsAndRevokedOneEndsWith10() throws Exception {
		File dir = TestEnv.folder("checks");
		TestEnv.write(new File(dir, "a.txt"), "content");
		TestEnv.user(dir, "u1", "signer", "1234");
		TestEnv.user(dir, "u2", "revoked", "1234");
		String crl = crl("local", TestEnv.cert("revoked").getSerialNumber(), CRLReason.superseded, HOUR).getPath();
		// Three modes: the CRL from the distribution point, the CRL from a local file, and OCSP.
		for (String[] check : new String[][] { { "-cert_check=crl" }, { "-cert_check=crl", "-local_crl=" + crl },
				{ "-cert_check=ocsp" } }) {
			// A one-element mode gets -verbose as filler so the array keeps its shape; u1 holds
			// the good certificate.
			String[] good = { "-batch", "-uid=u1", "-file=a.txt", "-pkcs7", "-overwrite", check[0], check.length > 1 ? check[1] : "-verbose" };
			assertEquals(0, TestEnv.run(dir, good).exit);
			// The same arguments for u2, whose certificate is revoked, so the run ends with 10.
			good[1] = "-uid=u2";
			assertEquals(10, TestEnv.run(dir, good).exit);
		}
		String log = TestEnv.log(dir);
		assertTrue(log.contains("Сертификатът е прекратен (revoked) с причина за прекратяване : keyCompromise"));
		// superseded can come only from the local CRL, which revokes the certificate with that
		// reason.
		assertTrue(log.contains("Сертификатът е прекратен (revoked) с причина за прекратяване : superseded"));
		assertTrue(log.contains("Грешка: сертификатът е прекратен с причина за прекратяване: keyCompromise"));
		crl("expired", null, 0, -HOUR / 2);
		// Even the good certificate fails with 10 once the local CRL has expired.
		assertEquals(10, TestEnv.run(dir, "-batch", "-uid=u1", "-file=a.txt", "-pkcs7", "-overwrite", "-cert_check=crl",
				"-local_crl=" + new File(TestEnv.WORK, "tests/expired.crl")).exit);
		assertTrue(TestEnv.log(dir).contains("CRL файлът е извън времето си на валидност"));
	}
}
