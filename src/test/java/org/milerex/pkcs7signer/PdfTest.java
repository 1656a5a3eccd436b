/*
 * Signs generated PDF files in batch and reads the results back with iText, checking that each
 * signature verifies and where its field sits on the page. pdf writes a one-page document with a
 * single paragraph, and signatures collects the verified signature names with their field
 * positions. The tests cover a default visible signature, a second one added with -add_signature,
 * a time-stamped signature at a given place, and a time stamp server that cannot be reached.
 */
package org.milerex.pkcs7signer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Security;
import java.util.HashMap;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;
import org.milerex.TestEnv;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

/**
 * PDF signatures.
 */
public class PdfTest {

	/**
	 * Writes a one-page PDF holding one paragraph to dir/name and returns the file; closing the
	 * Document finishes the PDF and closes its output stream.
	 */
	static File pdf(File dir, String name) throws Exception {
		File f = new File(dir, name);
		Document d = new Document();
		PdfWriter.getInstance(d, new FileOutputStream(f));
		d.open();
		d.add(new Paragraph("Test document"));
		d.close();
		return f;
	}

	/** The verified signatures of the file by name, each with its place on the page. */
	static HashMap<String, float[]> signatures(File f) throws Exception {
		// iText verifies the signatures through the Bouncy Castle provider; addProvider ignores a
		// provider already installed, so calling this for each file does no harm.
		Security.addProvider(new BouncyCastleProvider());
		AcroFields af = new PdfReader(f.getPath()).getAcroFields();
		HashMap<String, float[]> places = new HashMap<String, float[]>();
		for (Object name : af.getSignatureNames()) {
			// A signature that fails verification fails the test here, before its position is
			// recorded.
			assertTrue(af.verifySignature((String) name).verify());
			// getFieldPositions gives the page followed by the lower-left and upper-right corners
			// of the field: page, llx, lly, urx, ury.
			places.put((String) name, af.getFieldPositions((String) name));
		}
		return places;
	}

	@Test
	public void visibleSignatureAndOverSignatureAtTheNextPlace() throws Exception {
		File dir = TestEnv.folder("pdf");
		pdf(dir, "a.pdf");
		TestEnv.user(dir, "u1", "signer", "1234");
		assertEquals(0, TestEnv.run(dir, "-batch", "-uid=u1", "-file=a.pdf", "-pdf").exit);
		HashMap<String, float[]> one = signatures(new File(dir, "signed_a.pdf"));
		assertEquals(1, one.size());
		// The first signature field lands on page 1 from (390,60) to (550,120), a box 160 wide and
		// 60 high.
		assertArrayEquals(new float[] { 1, 390, 60, 550, 120 }, one.get("Signature1"), 0.01f);
		// Over-signing signed_a.pdf writes signed_signed_a.pdf, and Signature2 sits 170 points
		// further left, from (220,60) to (380,120), with the same size.
		assertEquals(0, TestEnv.run(dir, "-batch", "-uid=u1", "-file=signed_a.pdf", "-pdf", "-add_signature").exit);
		HashMap<String, float[]> two = signatures(new File(dir, "signed_signed_a.pdf"));
		assertEquals(2, two.size());
		assertArrayEquals(new float[] { 1, 220, 60, 380, 120 }, two.get("Signature2"), 0.01f);
		// an unsigned file is not over-signed
		assertEquals(10, TestEnv.run(dir, "-batch", "-uid=u1", "-file=a.pdf", "-pdf", "-add_signature", "-overwrite").exit);
	}

	@Test
	public void timeStampedSignatureAndPostprocessName() throws Exception {
		File dir = TestEnv.folder("pdftsa");
		pdf(dir, "b.pdf");
		TestEnv.user(dir, "u1", "signer", "1234");
		// -pdf=100,500 sets the lower-left corner, so the box runs to 100+160 by 500+60; with
		// -postprocess=SDX1 the output is named b_signed.pdf instead of taking the signed_ prefix.
		assertEquals(0, TestEnv.run(dir, "-batch", "-uid=u1", "-file=b.pdf", "-pdf=100,500", "-tsa", "-postprocess=SDX1").exit);
		File signed = new File(dir, "b_signed.pdf");
		assertArrayEquals(new float[] { 1, 100, 500, 260, 560 }, signatures(signed).get("Signature1"), 0.01f);
		AcroFields af = new PdfReader(signed.getPath()).getAcroFields();
		PdfPKCS7 pk = af.verifySignature((String) af.getSignatureNames().get(0));
		assertNotNull(pk.getTimeStampToken());
		// verifyTimestampImprint checks that the token's imprint matches the signature it stamps.
		assertTrue(pk.verifyTimestampImprint());
	}

	@Test
	public void unreachableTimeStampServerEndsWith32() throws Exception {
		File dir = TestEnv.folder("pdfnotsa");
		pdf(dir, "c.pdf");
		// The time stamp server is set to a local port; for a PDF the failed stamp ends the run
		// with 32 and leaves no signed file, whereas the PKCS#7 run in Pkcs7Test signs without a
		// stamp.
		TestEnv.setParam(dir, "tsa_url", "http://127.0.0.1:8399/");
		TestEnv.user(dir, "u1", "signer", "1234");
		assertEquals(32, TestEnv.run(dir, "-batch", "-uid=u1", "-file=c.pdf", "-pdf", "-tsa").exit);
		assertFalse(new File(dir, "signed_c.pdf").exists());
	}
}
