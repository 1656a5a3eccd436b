package org.milerex;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.milerex.pkcs7signer.CertificateCacheWriter;
import org.milerex.pkcs7signer.CertificateInfo;
import org.milerex.pkcs7signer.Settings;
import org.milerex.pkcs7signer.TokenScanner;
import org.milerex.util.INIFile;
import org.milerex.util.TripleDesCipher;

/**
 * The working folder made by stubs/start.sh (test PKI, SoftHSM token, pcscd and the virtual
 * card), the server stand-ins, and runs of the built program in folders of their own.
 */
public final class TestEnv {
	/**
	 * Taken from the signer.work system property, or work relative to the current folder when it
	 * is unset.
	 */
	public static final File WORK = new File(System.getProperty("signer.work", "work")).getAbsoluteFile();
	public static final String DLL = "/usr/lib/softhsm/libsofthsm2.so";
	/**
	 * Token certificates keyed by decimal serial number; filled on the first user call and reused
	 * afterwards.
	 */
	private static HashMap<String, CertificateInfo> onToken;

	static {
		try {
			standin.Servers.start(WORK);
		} catch (IOException e) {
			// Failing here fails the initialisation of TestEnv, so every test that touches the
			// class errors.
			throw new IllegalStateException(e);
		}
	}

	public static long slot() throws IOException {
		return Long.parseLong(read(new File(WORK, "slot.txt")).trim());
	}

	public static X509Certificate cert(String name) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(Files.newInputStream(new File(WORK, "pki/" + name + ".pem").toPath()));
	}

	public static PrivateKey key(String name) throws Exception {
		return KeyFactory.getInstance("RSA").generatePrivate(
				new PKCS8EncodedKeySpec(Files.readAllBytes(new File(WORK, "pki/" + name + ".key.der").toPath())));
	}

	public static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	public static File write(File f, String text) throws IOException {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/**
	 * A working folder: the shipped .ini files, times.ttf and the test PKI, no users yet.
	 */
	public static File folder(String name) throws IOException {
		File dir = new File(WORK, "tests/" + name);
		if (dir.exists()) {
			try {
				// Removes the previous run's folder first, so each test starts without users, logs
				// or outputs. rm removes the pki link itself, not the shared PKI it points to.
				new ProcessBuilder("rm", "-rf", dir.getPath()).start().waitFor();
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}
		dir.mkdirs();
		for (String f : new String[] { "params.ini", "digidoc.ini", "xml.ini", "times.ttf" }) {
			Files.copy(new File(WORK, f).toPath(), new File(dir, f).toPath());
		}
		// All folders share one PKI through this link instead of holding copies.
		Files.createSymbolicLink(new File(dir, "pki").toPath(), new File(WORK, "pki").toPath());
		return dir;
	}

	/**
	 * users/<uid>.ini for a certificate on the token, as the first run writes it after the
	 * chooser, with the PIN cached as -pincache leaves it.
	 */
	public static void user(File dir, String uid, String certName, String pin) throws Exception {
		if (onToken == null) {
			onToken = new HashMap<String, CertificateInfo>();
			// The scan needs the SoftHSM slot in the global Settings; the field is put back to -1
			// right after.
			Settings.slotNumber = slot();
			LinkedList found = TokenScanner.listCards("SoftHSM", DLL, null);
			Settings.slotNumber = -1;
			for (Object o : found) {
				CertificateInfo ci = (CertificateInfo) o;
				onToken.put(ci.getCertificate().getSerialNumber().toString(), ci);
			}
		}
		File ini = new File(dir, "users/" + uid + ".ini");
		ini.getParentFile().mkdirs();
		// Picks the token entry whose serial matches the PEM certificate of that name.
		new CertificateCacheWriter(ini.getPath()).writeCertificateData(onToken.get(cert(certName).getSerialNumber().toString()));
		if (pin != null) {
			INIFile inif = new INIFile(ini.getPath());
			// The PIN is stored encrypted by TripleDesCipher, under pincache in the Certificate
			// data section.
			inif.setProperty("Certificate data", "pincache", TripleDesCipher.encrypt(pin), null);
			inif.save();
		}
	}

	public static void setParam(File dir, String key, String value) throws IOException {
		File f = new File(dir, "params.ini");
		// key becomes part of a multi-line regex and value part of the replacement, so characters
		// such as '.' or '$' keep their regex meaning. A key not present in the file leaves the
		// file unchanged.
		write(f, read(f).replaceAll("(?m)^" + key + "=.*$", key + "=" + value));
	}

	public static final class Result {
		public final int exit;
		public final String output;

		Result(int exit, String output) {
			this.exit = exit;
			this.output = output;
		}
	}

	private static String pcscLibrary() {
		// Uses the first subfolder of /usr/lib that holds the library, otherwise the bare file
		// name.
		for (File d : new File("/usr/lib").listFiles()) {
			if (new File(d, "libpcsclite.so.1").exists()) return new File(d, "libpcsclite.so.1").getPath();
		}
		return "libpcsclite.so.1";
	}

	/**
	 * Runs the built program in dir; its exit status is the error code.
	 */
	public static Result run(File dir, String... args) throws Exception {
		return run(dir, false, args);
	}

	/**
	 * With pressEnter, each dialog the program shows is answered with Enter (xdotool).
	 */
	public static Result run(File dir, boolean pressEnter, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList("java",
				"-Dsun.security.smartcardio.library=" + pcscLibrary(),
				"-Djava.security.properties=" + new File(WORK.getParentFile(), "stubs/mscapi.security"),
				"-Dwindows.my.file=" + new File(WORK, "pki/signer.p12"), "-Dwindows.my.password=1234",
				"-jar", System.getProperty("signer.jar")));
		cmd.addAll(Arrays.asList(args));
		// Standard error joins standard output in run.out, whose text becomes Result.output.
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
		pb.environment().put("SOFTHSM2_CONF", new File(WORK, "softhsm2.conf").getPath());
		File out = new File(dir, "run.out");
		pb.redirectOutput(out);
		Process p = pb.start();
		// Without pressEnter the program gets 120 s. With it, a first wait of 3 s is followed by
		// up to 40 rounds of one Return key press and 3 s more, about 123 s in all.
		boolean ended = p.waitFor(pressEnter ? 3 : 120, TimeUnit.SECONDS);
		// Return presses the focused window's default button, such as the signing button of
		// PinDialog.
		for (int i = 0; pressEnter && !ended && i < 40; i++) {
			new ProcessBuilder("xdotool", "key", "Return").start().waitFor();
			ended = p.waitFor(3, TimeUnit.SECONDS);
		}
		// The process is killed before the assertion, so a hung run does not outlive the test.
		if (!ended) p.destroyForcibly();
		assertTrue("the program did not end: " + Arrays.toString(args), ended);
		return new Result(p.exitValue(), read(out));
	}

	/**
	 * The text of the day's log file of dir.
	 */
	public static String log(File dir) throws IOException {
		StringBuilder sb = new StringBuilder();
		File[] logs = new File(dir, "log").listFiles();
		// Joins every file of the log folder, in listFiles order; if there is no folder, the
		// result is an empty string.
		if (logs != null) for (File f : logs) sb.append(read(f));
		return sb.toString();
	}
}
