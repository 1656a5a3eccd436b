/*
 * Runs the built program in fresh folders and checks exit codes and log text for the info screens,
 * faulty arguments, missing configuration and the log file itself. Runs that may show a dialog use
 * pressEnter so they cannot hang.
 */
package org.milerex.pkcs7signer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.milerex.TestEnv;
import org.milerex.TestEnv.Result;

/**
 * Info screens, argument and configuration checks, the log.
 */
public class ArgumentsTest {

	@Test
	public void infoScreensEndWithZeroAndReachTheLog() throws Exception {
		File dir = TestEnv.folder("info");
		assertEquals(0, TestEnv.run(dir, "-batch", "-help").exit);
		assertEquals(0, TestEnv.run(dir, "-batch", "-version").exit);
		assertEquals(0, TestEnv.run(dir, "-batch", "-err_codes").exit);
		String log = TestEnv.log(dir);
		assertTrue(log.contains("-uid=<uid>"));
		assertTrue(log.contains(" ver.2.2"));
		assertTrue(log.contains("[34] Не е указан CRL файл"));
		// With no arguments at all the program ends with 19 and, as the next check shows, writes
		// the help text to the log again.
		assertEquals(19, TestEnv.run(dir, true).exit);
		// With limit -1, split keeps trailing pieces, so more than two pieces means the text
		// occurs at least twice.
		assertTrue(TestEnv.log(dir).split("-uid=<uid>", -1).length > 2);
	}

	@Test
	public void argumentRulesEndWithTheirCodes() throws Exception {
		File dir = TestEnv.folder("arguments");
		TestEnv.write(new File(dir, "a.txt"), "a");
		assertEquals(11, TestEnv.run(dir, "-batch", "-file=a.txt", "-pkcs7").exit);
		assertEquals(12, TestEnv.run(dir, "-batch", "-uid=u1", "-pkcs7").exit);
		Result missing = TestEnv.run(dir, "-batch", "-uid=u1", "-file=missing.pdf", "-pdf");
		assertEquals(13, missing.exit);
		// The missing file is logged by its absolute path, although it was given as a relative
		// one.
		assertTrue(TestEnv.log(dir).contains(new File(dir, "missing.pdf").getAbsolutePath()));
		assertEquals(28, TestEnv.run(dir, "-batch", "-uid=u1", "-filelist=none.txt", "-pkcs7").exit);
		assertEquals(14, TestEnv.run(dir, "-batch", "-uid=u1", "-src_dir=nodir", "-pkcs7").exit);
		assertEquals(15, TestEnv.run(dir, "-batch", "-uid=u1", "-file=a.txt", "-dst_dir=nodir", "-pkcs7").exit);
		// An unknown argument ends the run with 20 before any file is needed.
		assertEquals(20, TestEnv.run(dir, "-batch", "-uid=u1", "-foo").exit);
		assertEquals(33, TestEnv.run(dir, "-batch", "-uid=u1", "-file=a.txt", "-cert_check=none").exit);
		assertEquals(34, TestEnv.run(dir, "-batch", "-uid=u1", "-file=a.txt", "-cert_check=crl", "-local_crl=").exit);
	}

	@Test
	public void missingConfigurationAndUsersFolderEndWith16And29() throws Exception {
		File dir = TestEnv.folder("configuration");
		TestEnv.write(new File(dir, "a.txt"), "a");
		// users becomes a link to a folder that does not exist, which gives 29.
		Files.createSymbolicLink(new File(dir, "users").toPath(), new File(dir, "gone/users").toPath());
		assertEquals(29, TestEnv.run(dir, "-batch", "-uid=u1", "-file=a.txt", "-pkcs7").exit);
		new File(dir, "params.ini").delete();
		// params.ini is read before the arguments, so -batch does not hold yet
		assertEquals(16, TestEnv.run(dir, true, "-batch", "-uid=u1", "-file=a.txt", "-pkcs7").exit);
	}

	@Test
	public void everyRunAppendsToTheDaysLogAndVerboseEchoes() throws Exception {
		File dir = TestEnv.folder("log");
		// a.txt does not exist here; both runs stop earlier, at code 11, for the missing -uid.
		Result r = TestEnv.run(dir, "-batch", "-verbose", "-file=a.txt");
		TestEnv.run(dir, "-batch", "-file=a.txt");
		assertTrue(r.output.contains("[DEBUG] [11] Липсва потребителски идентификатор '-uid'"));
		File[] logs = new File(dir, "log").listFiles();
		assertEquals(1, logs.length);
		// One file per day: a name, an underscore and the date as d.m.yyyy, with a one- or
		// two-digit day and month.
		assertTrue(logs[0].getName().matches("[\\w-]+_\\d{1,2}\\.\\d{1,2}\\.\\d{4}\\.log"));
		// Counts START lines: the number of pieces minus one is the number of matches, one per
		// run.
		assertEquals(2, TestEnv.log(dir).split("\\S+ START\n", -1).length - 1);
	}
}
