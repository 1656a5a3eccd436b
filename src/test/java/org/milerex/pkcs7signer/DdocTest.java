/*
 * Exercises DDOC container signing in two ways: in-process through FileSigner, with credentials
 * read from the test PKI files, and through runs of the built program with a user on the token.
 * Containers are read back with Params and SignedDoc. Signer.getVerifiedCount is compared before
 * and after a call to see whether a verification succeeded. The @After method clears the static
 * Settings flags the tests switch on.
 */
package org.milerex.pkcs7signer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Test;
import org.milerex.TestEnv;
import org.milerex.jdigidoc.Params;
import org.milerex.jdigidoc.SignedDoc;

/**
 * DDOC containers.
 */
public class DdocTest {

	@After
	public void reset() {
		Settings.attached = false;
		Settings.verify = false;
		Settings.addOcsp = false;
		Settings.overwrite = false;
		Settings.zip = false;
	}

	static void assertZipHolds(File zip, String... names) throws Exception {
		ZipFile z = new ZipFile(zip);
		// The archive must hold exactly the names given, no more.
		assertEquals(names.length, z.size());
		for (String name : names) assertNotNull(name, z.getEntry(name));
		z.close();
	}

	static SigningCredentials signer() throws Exception {
		return new SigningCredentials(TestEnv.key("signer"), TestEnv.cert("signer"));
	}

	@Test
	public void signedContainerReadsBackAndVerifiesWithItsOcspConfirmation() throws Exception {
		File dir = TestEnv.folder("ddoc");
		File a = TestEnv.write(new File(dir, "a.txt"), "content");
		Settings.attached = true;
		Settings.verify = true;
		Settings.addOcsp = true;
		// The counter is static, so the test compares against its value before the call rather
		// than against a fixed number.
		int verified = Signer.getVerifiedCount();
		FileSigner.signFile(a.getPath(), null, null, ".ddoc", signer(), null);
		assertEquals(verified + 1, Signer.getVerifiedCount());
		// Attached signing names the output after the file plus _att.ddoc; Params reads
		// digidoc.ini from the test JVM's current folder.
		SignedDoc sd = new Params("digidoc.ini").m().a(new File(dir, "a.txt_att.ddoc").getPath());
		assertEquals(1, sd.b());
		assertEquals(0, sd.a(true, true).size());
		// without its confirmation the signature does not verify
		Settings.addOcsp = false;
		Settings.overwrite = true;
		FileSigner.signFile(a.getPath(), null, null, ".ddoc", signer(), null);
		assertEquals(verified + 1, Signer.getVerifiedCount());
	}

	@Test
	public void changedDetachedFileFailsVerificationAndTheOverSignedContainerIsZippedWithIt() throws Exception {
		File dir = TestEnv.folder("ddoctamper");
		File a = TestEnv.write(new File(dir, "a.txt"), "content");
		Settings.addOcsp = true;
		FileSigner.signFile(a.getPath(), null, null, ".ddoc", signer(), null);
		// Changes the data the detached signature covers before over-signing with verification on.
		TestEnv.write(a, "changed");
		Settings.verify = true;
		Settings.zip = true;
		int verified = Signer.getVerifiedCount();
		// Over-signing appends _det.ddoc to the container name, and the zip takes the same name
		// with .zip.
		FileSigner.overSignFile(new File(dir, "a.txt_det.ddoc").getPath(), null, null, ".ddoc", signer(), null);
		File twice = new File(dir, "a.txt_det.ddoc_det.ddoc");
		assertEquals(2, new Params("digidoc.ini").m().a(twice.getPath()).d());
		// The count stays the same because the signature over the old content no longer verifies.
		assertEquals(verified, Signer.getVerifiedCount());
		assertZipHolds(new File(dir, "a.txt_det.ddoc_det.zip"), "a.txt", "a.txt_det.ddoc_det.ddoc");
	}

	@Test
	public void filesOfAListGoInOneContainerAndASignatureIsAdded() throws Exception {
		File dir = TestEnv.folder("ddoclist");
		TestEnv.write(new File(dir, "a.txt"), "one");
		TestEnv.write(new File(dir, "b.txt"), "two");
		TestEnv.write(new File(dir, "list.txt"), "a.txt\nb.txt\n");
		TestEnv.user(dir, "u1", "signer", "1234");
		// -ddoc=all.ddoc names one container for every file in the list.
		assertEquals(0, TestEnv.run(dir, "-batch", "-uid=u1", "-ddoc=all.ddoc", "-filelist=list.txt", "-attached").exit);
		SignedDoc sd = new Params("digidoc.ini").m().a(new File(dir, "all.ddoc").getPath());
		assertEquals(2, sd.b());
		assertEquals(1, sd.d());
		// quoted names in the list, zipped with the container
		TestEnv.write(new File(dir, "quoted.txt"), "\"a.txt\"\n\"b.txt\"\n");
		assertEquals(0, TestEnv.run(dir, "-batch", "-uid=u1", "-ddoc=quoted.ddoc", "-filelist=quoted.txt", "-zip").exit);
		assertZipHolds(new File(dir, "quoted.zip"), "a.txt", "b.txt", "quoted.ddoc");
		new File(dir, "out").mkdir();
		// -add_signature on an attached container writes a new one in out, named after it with
		// _att.ddoc.
		assertEquals(0, TestEnv.run(dir, "-batch", "-uid=u1", "-file=all.ddoc", "-ddoc", "-attached", "-add_signature",
				"-add_ocsp", "-verify", "-zip", "-dst_dir=out").exit);
		SignedDoc twice = new Params("digidoc.ini").m().a(new File(dir, "out/all.ddoc_att.ddoc").getPath());
		assertEquals(2, twice.d());
		assertEquals(0, twice.a(true, false).size());
		// The zip holds only the container, with no separate data files.
		assertZipHolds(new File(dir, "out/all.ddoc_att.zip"), "all.ddoc_att.ddoc");
	}
}
