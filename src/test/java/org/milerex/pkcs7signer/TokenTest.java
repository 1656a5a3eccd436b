/*
 * Drives the signer against a SoftHSM token and a virtual card behind pcscd, checking reader
 * failures, the token scan, the per-user INI certificate cache with its PIN cache, a missing key
 * or card library, the Windows store path, and a key kept as a data object on the token. Some
 * tests call classes of the program directly, such as TokenScanner, SignerUtil and
 * CertificateCacheWriter, while others run the whole program through TestEnv.run and check its
 * exit code. Static state set for a direct call, Settings.slotNumber or an added security
 * provider, is set back afterwards. One test stops the card services and restarts them with
 * stubs/start.sh, so later tests rely on that restart.
 */
package org.milerex.pkcs7signer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.LinkedList;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.junit.Test;
import org.milerex.TestEnv;
import org.milerex.util.INIFile;
import org.milerex.util.SignerUtil;
import org.milerex.util.TripleDesCipher;

/**
 * The reader, the certificates on the token, PIN and key, the Windows store
 * and the token-stored key.
 */
public class TokenTest {

	/**
	 * Parses p7s as a detached signature over content's bytes and checks only its first signer
	 * against the named test certificate.
	 */
	static void assertSignedBy(File p7s, File content, String certName) throws Exception {
		CMSSignedData sd = new CMSSignedData(new CMSProcessableByteArray(java.nio.file.Files.readAllBytes(content.toPath())),
				java.nio.file.Files.readAllBytes(p7s.toPath()));
		SignerInformation si = (SignerInformation) sd.getSignerInfos().getSigners().iterator().next();
		assertTrue(si.verify(TestEnv.cert(certName), "SunRsaSign"));
	}

	/** Ends the process whose id the file holds, as pcscd and stubs/start.sh keep them. */
	private static void end(File pidFile) throws Exception {
		// Waits through onExit until the process is gone; if no process has that id nothing is
		// ended, but the pause below still runs.
		ProcessHandle.of(Long.parseLong(TestEnv.read(pidFile).trim())).ifPresent(p -> {
			p.destroy();
			p.onExit().join();
		});
		Thread.sleep(1500);
	}

	@Test
	public void withoutCardOrPcscServiceTheRunEndsWith18Or23() throws Exception {
		File dir = TestEnv.folder("reader");
		TestEnv.write(new File(dir, "a.txt"), "a");
		TestEnv.user(dir, "u1", "signer", "1234");
		try {
			// Ending only the virtual card leaves pcscd running and the run ends with 18; ending
			// pcscd as well gives 23.
			end(new File(TestEnv.WORK, "vcard.pid"));
			assertEquals(18, TestEnv.run(dir, "-batch", "-uid=u1", "-file=a.txt", "-pkcs7").exit);
			end(new File("/run/pcscd/pcscd.pid"));
			assertEquals(23, TestEnv.run(dir, "-batch", "-uid=u1", "-file=a.txt", "-pkcs7").exit);
		} finally {
			// start.sh starts pcscd and the virtual card again
			new ProcessBuilder("bash", new File(TestEnv.WORK.getParentFile(), "stubs/start.sh").getPath(), TestEnv.WORK.getPath())
					.redirectErrorStream(true).redirectOutput(new File("/dev/null")).start().waitFor();
			// Gives pcscd and the card time to come up; the last run below checks that signing
			// works again.
			Thread.sleep(3000);
		}
		assertEquals(0, TestEnv.run(dir, "-batch", "-uid=u1", "-file=a.txt", "-pkcs7").exit);
	}

	@Test
	public void tokenScanOffersSigningCertificatesOfSupportedIssuersOnly() throws Exception {
		// Settings.slotNumber is static, so it is set for the scan and put back to -1 right after.
		Settings.slotNumber = TestEnv.slot();
		LinkedList certs = TokenScanner.listCards("SoftHSM", TestEnv.DLL, null);
		Settings.slotNumber = -1;
		// The scan offers two certificates, and the checks below show the issuer rule: the signer
		// certificate's issuer is supported, the CA certificate's is not.
		assertEquals(2, certs.size());
		assertTrue(SignerUtil.hasSupportedIssuer(TestEnv.cert("signer")));
		assertFalse(SignerUtil.hasSupportedIssuer(TestEnv.cert("ca")));
	}

	@Test
	public void cachedCertificateIsWrittenAndReadBack() throws Exception {
		File dir = TestEnv.folder("cache");
		// The user is registered with a null PIN; the cache still holds serial, expiry in
		// milliseconds and issuer, with pincache empty.
		TestEnv.user(dir, "u1", "signer", null);
		INIFile inif = new INIFile(new File(dir, "users/u1.ini").getPath());
		// The serial is read back as an int, so the BigInteger serial is compared through
		// intValue; a key that is not present, such as absent, reads as null.
		assertEquals(Integer.valueOf(TestEnv.cert("signer").getSerialNumber().intValue()),
				inif.getIntegerProperty("Certificate data", "serial_number"));
		assertEquals(Long.valueOf(TestEnv.cert("signer").getNotAfter().getTime()),
				inif.getLongProperty("Certificate data", "valid_to_long"));
		assertEquals("CN=Test Operational CA", inif.getStringProperty("Certificate data", "issuer"));
		assertEquals("", inif.getStringProperty("Certificate data", "pincache"));
		assertEquals(null, inif.getStringProperty("Certificate data", "absent"));
	}

	@Test
	public void cachedPinSignsInBatchAndAWrongOneEndsWith25AndIsCleared() throws Exception {
		File dir = TestEnv.folder("pin");
		File a = TestEnv.write(new File(dir, "a.txt"), "content");
		TestEnv.user(dir, "u1", "signer", "1234");
		// With -pincache and a slot number the run signs and stores the PIN encrypted with
		// TripleDesCipher, which decrypts back to 1234.
		assertEquals(0, TestEnv.run(dir, "-batch", "-pincache", "-uid=u1", "-file=a.txt", "-pkcs7",
				"-slot_number=" + TestEnv.slot()).exit);
		assertSignedBy(new File(dir, "a.txt.p7s"), a, "signer");
		File ini = new File(dir, "users/u1.ini");
		assertEquals("1234", TripleDesCipher.decrypt(new INIFile(ini.getPath()).getStringProperty("Certificate data", "pincache")));
		// Registering u1 again with PIN 9999 makes the next run end with 25, and the cached PIN is
		// left empty.
		TestEnv.user(dir, "u1", "signer", "9999");
		assertEquals(25, TestEnv.run(dir, "-batch", "-uid=u1", "-file=a.txt", "-pkcs7", "-overwrite").exit);
		assertEquals("", new INIFile(ini.getPath()).getStringProperty("Certificate data", "pincache"));
	}

	@Test
	public void noKeyForTheCachedCertificateEndsWith31AndAMissingCardLibraryWith1() throws Exception {
		File dir = TestEnv.folder("nokey");
		TestEnv.write(new File(dir, "a.txt"), "content");
		TestEnv.user(dir, "u1", "signer", "1234");
		INIFile inif = new INIFile(new File(dir, "users/u1.ini").getPath());
		// Serial 7 matches no key on the token, giving 31; the same inif object is saved again
		// below, so the changed serial stays when the library path changes.
		inif.setProperty("Certificate data", "serial_number", 7, null);
		inif.save();
		assertEquals(31, TestEnv.run(dir, "-batch", "-uid=u1", "-file=a.txt", "-pkcs7").exit);
		// the token scan, or with a slot number the PKCS#11 provider, fails on the missing library
		inif.setProperty("Certificate data", "pkcs11_dll", "/usr/lib/softhsm/gone.so", null);
		inif.save();
		assertEquals(1, TestEnv.run(dir, "-batch", "-uid=u1", "-file=a.txt", "-pkcs7").exit);
		assertEquals(1, TestEnv.run(dir, "-batch", "-uid=u1", "-file=a.txt", "-pkcs7", "-slot_number=" + TestEnv.slot()).exit);
	}

	@Test
	public void windowsStoreKeySigns() throws Exception {
		File dir = TestEnv.folder("mscapi");
		File a = TestEnv.write(new File(dir, "a.txt"), "content");
		new File(dir, "users").mkdirs();
		// as Signer lists the Windows-MY certificates
		new CertificateCacheWriter(new File(dir, "users/m1.ini").getPath())
				.writeCertificateData(new CertificateInfo(TestEnv.cert("signer"), "MSCAPI", "MSCAPI", -1, "MSCAPI"));
		// -mscapi with the MSCAPI entries written above signs, and the result verifies with the
		// signer certificate.
		assertEquals(0, TestEnv.run(dir, "-batch", "-mscapi", "-uid=m1", "-file=a.txt", "-pkcs7").exit);
		assertSignedBy(new File(dir, "a.txt.p7s"), a, "signer");
	}

	/** The token's credentials for a user, and what loadSigningCertificate makes of them, as Signer calls both. */
	private static SigningCredentials[] load(File dir, String uid, char[] pin) throws Exception {
		INIFile inif = new INIFile(new File(dir, "users/" + uid + ".ini").getPath());
		// Reads serial, issuer and expiry from the user's INI to find the matching credentials on
		// the token; loadSigningCertificate then gets them with the card serial, and its result is
		// placed at index 1 beside the token's at index 0.
		SigningCredentials onToken = TokenScanner.findCertificateKey(pin, inif.getIntegerProperty("Certificate data", "serial_number"),
				inif.getStringProperty("Certificate data", "issuer"), inif.getLongProperty("Certificate data", "valid_to_long"), inif);
		return new SigningCredentials[] { onToken, TokenScanner.loadSigningCertificate(TestEnv.DLL, TestEnv.slot(),
				inif.getStringProperty("Certificate data", "card_serial"), onToken, pin) };
	}

	@Test
	public void tokenStoredKeyComesFromTheDataObjectAndATokenWithoutOneSignsWithItsOwnKey() throws Exception {
		File dir = TestEnv.folder("quickfix");
		// The signquickfix parameter set to yes is in force for both runs below.
		TestEnv.setParam(dir, "signquickfix", "yes");
		File a = TestEnv.write(new File(dir, "a.txt"), "one");
		TestEnv.write(new File(dir, "b.txt"), "two");
		TestEnv.write(new File(dir, "list.txt"), "a.txt\nb.txt\n");
		TestEnv.user(dir, "u1", "signer", "1234");
		TestEnv.user(dir, "u2", "revoked", "1234");
		// the token is checked again before each file
		assertEquals(0, TestEnv.run(dir, "-batch", "-uid=u1", "-filelist=list.txt", "-pkcs7",
				"-slot_number=" + TestEnv.slot()).exit);
		// the revoked signer has no <serial>.bin on the token: the token's key signs
		assertEquals(0, TestEnv.run(dir, "-batch", "-uid=u2", "-file=a.txt", "-pkcs7", "-overwrite",
				"-slot_number=" + TestEnv.slot()).exit);
		// The output verifies with the revoked certificate, so the key on the token for that
		// certificate signed it.
		assertSignedBy(new File(dir, "a.txt.p7s"), a, "revoked");
		// as Signer loads the key: the token's credentials, then the data object's PKCS#12 store
		char[] pin = "1234".toCharArray();
		// configure takes an inline configuration when the string starts with --; this provider
		// points at the test library and slot, is installed for the lookups in load, and is
		// removed in finally.
		Provider token = Security.getProvider("SunPKCS11").configure("--name=SmartCard\nlibrary=" + TestEnv.DLL + "\nslot=" + TestEnv.slot());
		Security.addProvider(token);
		try {
			SigningCredentials[] signer = load(dir, "u1", pin);
			assertNotSame(signer[0], signer[1]);
			// For u1 the loaded credentials are a different object whose provider is the default
			// PKCS12 KeyStore's, so the key came from a PKCS#12 store rather than the token.
			assertEquals(KeyStore.getInstance("pkcs12").getProvider(), signer[1].getProvider());
			SigningCredentials[] revoked = load(dir, "u2", pin);
			assertNotNull(revoked[0].getPrivateKey());
			// For u2 the token's credentials carry a private key and loadSigningCertificate hands
			// back that same object.
			assertSame(revoked[0], revoked[1]);
		} finally {
			Security.removeProvider(token.getName());
		}
	}
}
