/*
 * Stand-in for the Windows certificate store (the JDK's SunMSCAPI on Windows): a provider named
 * "SunMSCAPI" with KeyStore type "Windows-MY", backed by a PKCS#12 file (system properties
 * windows.my.file and windows.my.password), and Signature SHA1withRSA and SHA256withRSA handed on
 * to the JDK's.
 * Registered through stubs/mscapi.security (-Djava.security.properties).
 */
package standin;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

/**
 * Unlike SunMSCAPI, this provider is read-only: entries come from one PKCS#12 file loaded at
 * engineLoad, whose stream and password arguments are ignored, and every key password is replaced
 * by windows.my.password.
 */
public final class WindowsMyProvider extends Provider {
	private static final long serialVersionUID = 1L;

	public WindowsMyProvider() {
		super("SunMSCAPI", "17", "Windows certificate store stand-in");
		put("KeyStore.Windows-MY", Store.class.getName());
		put("Signature.SHA1withRSA", Sha1WithRsa.class.getName());
		put("Signature.SHA256withRSA", Sha256WithRsa.class.getName());
	}

	public static final class Store extends KeyStoreSpi {
		private KeyStore store;

		private char[] password() {
			return System.getProperty("windows.my.password", "").toCharArray();
		}

		public void engineLoad(InputStream stream, char[] password) {
			try {
				this.store = KeyStore.getInstance("PKCS12");
				InputStream in = new FileInputStream(System.getProperty("windows.my.file"));
				this.store.load(in, password());
				in.close();
			} catch (Exception e) {
				throw new IllegalStateException("Windows-MY: " + e, e);
			}
		}

		public Key engineGetKey(String alias, char[] password) {
			try {
				return this.store.getKey(alias, password());
			} catch (Exception e) {
				return null;
			}
		}

		public Certificate[] engineGetCertificateChain(String alias) {
			try {
				return this.store.getCertificateChain(alias);
			} catch (Exception e) {
				return null;
			}
		}

		public Certificate engineGetCertificate(String alias) {
			try {
				return this.store.getCertificate(alias);
			} catch (Exception e) {
				return null;
			}
		}

		public Enumeration<String> engineAliases() {
			try {
				return this.store.aliases();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		public boolean engineContainsAlias(String alias) {
			return engineGetCertificate(alias) != null;
		}

		public int engineSize() {
			try {
				return this.store.size();
			} catch (Exception e) {
				return 0;
			}
		}

		public Date engineGetCreationDate(String alias) {
			return null;
		}

		public boolean engineIsKeyEntry(String alias) {
			return engineGetKey(alias, null) != null;
		}

		public boolean engineIsCertificateEntry(String alias) {
			return false;
		}

		/**
		 * Always null in this stub, unlike SunMSCAPI, which returns the alias of an entry holding
		 * the given certificate.
		 */
		public String engineGetCertificateAlias(Certificate cert) {
			return null;
		}

		/**
		 * Adding entries throws here, unlike SunMSCAPI, which can store RSA key entries and delete
		 * entries in the Windows store.
		 */
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		public void engineSetCertificateEntry(String alias, Certificate cert) {
			throw new UnsupportedOperationException();
		}

		public void engineDeleteEntry(String alias) {
			throw new UnsupportedOperationException();
		}

		public void engineStore(OutputStream stream, char[] password) {
			throw new UnsupportedOperationException();
		}
	}

	public static final class Sha256WithRsa extends Sha1WithRsa {
		public Sha256WithRsa() throws Exception {
			super("SHA256withRSA");
		}
	}

	public static class Sha1WithRsa extends SignatureSpi {
		private java.security.Signature signature;

		public Sha1WithRsa() throws Exception {
			this("SHA1withRSA");
		}

		Sha1WithRsa(String algorithm) throws Exception {
			this.signature = java.security.Signature.getInstance(algorithm, "SunRsaSign");
		}

		protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
			this.signature.initVerify(key);
		}

		protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
			this.signature.initSign(key);
		}

		protected void engineUpdate(byte b) throws SignatureException {
			this.signature.update(b);
		}

		protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
			this.signature.update(b, off, len);
		}

		protected byte[] engineSign() throws SignatureException {
			return this.signature.sign();
		}

		protected boolean engineVerify(byte[] sig) throws SignatureException {
			return this.signature.verify(sig);
		}

		@Deprecated
		protected void engineSetParameter(String param, Object value) {
			throw new UnsupportedOperationException();
		}

		@Deprecated
		protected Object engineGetParameter(String param) {
			throw new UnsupportedOperationException();
		}
	}
}
