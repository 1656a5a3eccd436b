/*
 * Runs the signer in batch over a source folder, a file list and single files, and checks the
 * files it writes, its log lines and its exit codes. Each test builds a fresh folder through
 * TestEnv, registers user u1 with PIN 1234, then calls TestEnv.run with command-line flags and
 * reads the results back. TokenTest and DdocTest supply the checks on detached signatures and zip
 * contents.
 */
package org.milerex.pkcs7signer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.milerex.TestEnv;

/**
 * Sources, destinations and the summary's exit codes.
 */
public class InputsTest {

	@Test
	public void sourceFolderSkipsSignedFilesAndZipsTheResults() throws Exception {
		File dir = TestEnv.folder("srcdir");
		TestEnv.write(new File(dir, "in/one.txt"), "one");
		TestEnv.write(new File(dir, "in/two.txt"), "two");
		// A file already ending in .p7s is not taken as a source; the check below finds no
		// old.p7s.p7s in out.
		TestEnv.write(new File(dir, "in/old.p7s"), "signed before");
		new File(dir, "out").mkdir();
		TestEnv.user(dir, "u1", "signer", "1234");
		assertEquals(0, TestEnv.run(dir, "-batch", "-uid=u1", "-src_dir=in", "-dst_dir=out", "-pkcs7", "-zip", "-verify").exit);
		for (String name : new String[] { "one", "two" }) {
			TokenTest.assertSignedBy(new File(dir, "out/" + name + ".txt.p7s"), new File(dir, "in/" + name + ".txt"), "signer");
			// Each source gets its own zip in out, named source + .zip, holding the source and its
			// detached .p7s.
			DdocTest.assertZipHolds(new File(dir, "out/" + name + ".txt.zip"), name + ".txt", name + ".txt.p7s");
		}
		assertFalse(new File(dir, "out/old.p7s.p7s").exists());
		assertTrue(TestEnv.log(dir).contains("Успешно верифицирани файлове ................  2"));
		// all already signed: none signed now, and with -overwrite signed again
		assertEquals(10, TestEnv.run(dir, "-batch", "-uid=u1", "-src_dir=in", "-dst_dir=out", "-pkcs7").exit);
		assertTrue(TestEnv.log(dir).contains("Файлове, които вече са били подписани ........ 2"));
		// With -overwrite the same two outputs are replaced and the run ends with 0; the
		// -finaltext value then appears in the log.
		assertEquals(0, TestEnv.run(dir, "-batch", "-uid=u1", "-src_dir=in", "-dst_dir=out", "-pkcs7", "-overwrite",
				"-finaltext=Готово").exit);
		assertTrue(TestEnv.log(dir).contains("Готово"));
	}

	@Test
	public void missingUnsignedAndNoSignedFilesEndWith8And9And10() throws Exception {
		File dir = TestEnv.folder("results");
		TestEnv.write(new File(dir, "a.xml"), "<a/>");
		TestEnv.write(new File(dir, "b.xml"), "not xml");
		TestEnv.write(new File(dir, "missing.txt"), "a.xml\nnone.xml\n");
		TestEnv.write(new File(dir, "bad.txt"), "a.xml\nb.xml\n");
		TestEnv.user(dir, "u1", "signer", "1234");
		// missing.txt names none.xml, which was never written, and the run ends with 8; bad.txt
		// names b.xml, whose content is not XML, giving 9; signing b.xml alone gives 10.
		assertEquals(8, TestEnv.run(dir, "-batch", "-uid=u1", "-filelist=missing.txt", "-xml").exit);
		assertEquals(9, TestEnv.run(dir, "-batch", "-uid=u1", "-filelist=bad.txt", "-xml", "-overwrite").exit);
		assertEquals(10, TestEnv.run(dir, "-batch", "-uid=u1", "-file=b.xml", "-xml").exit);
	}
}
