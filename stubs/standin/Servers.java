/*
 * Stand-in for the servers the signer talks to, on 127.0.0.1 (ports as in the shipped .ini files):
 * an RFC 3161 time-stamp authority (8318), an OCSP responder (8319) answering from the test CA's
 * records (pki/index.txt), and the CRL distribution point (8320, pki/crl.der).
 * Usage: java standin.Servers DIR   (DIR: a working folder made by stubs/start.sh)
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.ocsp.BasicOCSPRespGenerator;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPRespGenerator;
import org.bouncycastle.ocsp.Req;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.UnknownStatus;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves a local time-stamp authority, OCSP responder and CRL point over HTTP, reading keys,
 * certificates, index.txt and crl.der afresh from the pki folder on each request, so files changed
 * on disk take effect at once. Each server answers any path and method, and a failed answer gives
 * status 500 with an empty body.
 */
public final class Servers {
	public static final int TSA_PORT = 8318;
	public static final int OCSP_PORT = 8319;
	public static final int CRL_PORT = 8320;
	private static final String[] REASONS = { "unspecified", "keyCompromise", "CACompromise", "affiliationChanged",
			"superseded", "cessationOfOperation", "certificateHold", "", "removeFromCRL", "privilegeWithdrawn", "AACompromise" };
	private final File pki;
	private long tsaSerial = System.currentTimeMillis();

	private Servers(File pki) {
		this.pki = pki;
	}

	public static void main(String[] args) throws Exception {
		start(new File(args[0]));
	}

	/**
	 * Starts the three servers; a port already taken is left to whoever holds it.
	 */
	public static void start(File workDir) throws IOException {
		final Servers s = new Servers(new File(workDir, "pki"));
		serve(TSA_PORT, new Handler() {
			byte[] answer(byte[] request) throws Exception {
				return s.timestamp(request);
			}
		});
		serve(OCSP_PORT, new Handler() {
			byte[] answer(byte[] request) throws Exception {
				return s.ocsp(request);
			}
		});
		serve(CRL_PORT, new Handler() {
			byte[] answer(byte[] request) throws Exception {
				return Files.readAllBytes(new File(s.pki, "crl.der").toPath());
			}
		});
	}

	private static void serve(int port, HttpHandler handler) throws IOException {
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			server.createContext("/", handler);
			server.start();
		} catch (BindException e) {
			System.out.println("port " + port + " is taken, left as it is");
		}
	}

	private abstract static class Handler implements HttpHandler {
		abstract byte[] answer(byte[] request) throws Exception;

		public void handle(HttpExchange exchange) throws IOException {
			byte[] body;
			int status = 200;
			try {
				// again for each request: a program sharing this JVM may have removed it
				Security.addProvider(new BouncyCastleProvider());
				body = answer(exchange.getRequestBody().readAllBytes());
			} catch (Exception e) {
				e.printStackTrace();
				body = new byte[0];
				status = 500;
			}
			// No Content-Type header is sent, unlike the time-stamp and OCSP HTTP transports,
			// which label replies application/timestamp-reply and application/ocsp-response.
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	private X509Certificate certificate(String name) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(Files.readAllBytes(new File(this.pki, name + ".pem").toPath())));
	}

	private PrivateKey key(String name) throws Exception {
		return KeyFactory.getInstance("RSA")
				.generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(new File(this.pki, name + ".key.der").toPath())));
	}

	private synchronized byte[] timestamp(byte[] body) throws Exception {
		TimeStampRequest request = new TimeStampRequest(body);
		X509Certificate cert = certificate("tsa");
		TimeStampTokenGenerator tokenGenerator = new TimeStampTokenGenerator(key("tsa"), cert,
				TSPAlgorithms.SHA1, "1.2.3.4.1");
		tokenGenerator.setCertificatesAndCRLs(CertStore.getInstance("Collection",
				new CollectionCertStoreParameters(Collections.singletonList(cert)), "BC"));
		TimeStampResponseGenerator generator = new TimeStampResponseGenerator(tokenGenerator, TSPAlgorithms.ALLOWED);
		return generator.generate(request, BigInteger.valueOf(this.tsaSerial++), new Date(), "BC").getEncoded();
	}

	/**
	 * Answers from index.txt, matching each request by serial and issuer name hash; the request's
	 * nonce extension is echoed.
	 */
	private byte[] ocsp(byte[] body) throws Exception {
		OCSPReq request = new OCSPReq(body);
		X509Certificate ca = certificate("ca");
		byte[] caNameHash = MessageDigest.getInstance("SHA-1").digest(ca.getSubjectX500Principal().getEncoded());
		X509Certificate responder = certificate("ocsp");
		BasicOCSPRespGenerator generator = new BasicOCSPRespGenerator(responder.getPublicKey());
		for (Req req : request.getRequestList()) {
			CertificateID id = req.getCertID();
			Object status = new UnknownStatus();
			// Only the issuer name hash is compared, not the issuer key hash that a CertID also
			// carries; any other issuer, or a serial missing from index.txt, is answered as
			// unknown.
			if (Arrays.equals(id.getIssuerNameHash(), caNameHash)) status = lookUp(id.getSerialNumber());
			generator.addResponse(id, (CertificateStatus) status);
		}
		X509Extensions requestExtensions = request.getRequestExtensions();
		X509Extension nonce = (requestExtensions == null) ? null
				: requestExtensions.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		if (nonce != null) {
			Hashtable extensions = new Hashtable();
			extensions.put(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, nonce);
			generator.setResponseExtensions(new X509Extensions(extensions));
		}
		return new OCSPRespGenerator().generate(OCSPRespGenerator.SUCCESSFUL,
				generator.generate("SHA1WithRSA", key("ocsp"), new X509Certificate[] { responder }, new Date(), "BC")).getEncoded();
	}

	/**
	 * index.txt: status, expiry, revocation time[,reason], serial (hex), file, subject.
	 */
	private Object lookUp(BigInteger serial) throws Exception {
		for (String line : Files.readAllLines(new File(this.pki, "index.txt").toPath())) {
			String[] f = line.split("\t");
			if (f.length < 4 || !new BigInteger(f[3], 16).equals(serial)) continue;
			if (!f[0].equals("R")) return CertificateStatus.GOOD;
			String[] revocation = f[2].split(",");
			SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss'Z'");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			int reason = (revocation.length > 1) ? Arrays.asList(REASONS).indexOf(revocation[1]) : CRLReason.unspecified;
			return new RevokedStatus(format.parse(revocation[0]), reason);
		}
		return new UnknownStatus();
	}
}
