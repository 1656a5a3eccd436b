/*
 * Signs a text file in batch as PKCS#7 and parses the output with Bouncy Castle to check content,
 * signer count, signature validity and time stamps. signers verifies every SignerInformation
 * against the test certificate named signer and returns the collection so callers can count it.
 * Detached .p7s outputs can only be parsed with the original bytes wrapped as
 * CMSProcessableByteArray, while the attached .p7m carries them itself.
 */
package org.milerex.pkcs7signer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collection;

import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.Test;
import org.milerex.TestEnv;

/**
 * PKCS#7 signatures, signed in batch with the token's key through the virtual card.
 */
public class Pkcs7Test {

	/**
	 * Fails the test on the first signer that does not verify with the signer certificate under
	 * the SunRsaSign provider; an empty collection passes and is returned as is.
	 */
	static Collection signers(CMSSignedData sd) throws Exception {
		Collection signers = sd.getSignerInfos().getSigners();
		for (Object o : signers) {
			assertTrue(((SignerInformation) o).verify(TestEnv.cert("signer"), "SunRsaSign"));
		}
		return signers;
	}

	@Test
	public void attachedAndDetachedSignaturesVerifyAndAddSignatureGivesTwoSigners() throws Exception {
		File dir = TestEnv.folder("pkcs7");
		File a = TestEnv.write(new File(dir, "a.txt"), "hello");
		TestEnv.user(dir, "u1", "signer", "1234");
		assertEquals(0, TestEnv.run(dir, "-batch", "-uid=u1", "-file=a.txt", "-pkcs7", "-attached").exit);
		CMSSignedData attached = new CMSSignedData(Files.readAllBytes(new File(dir, "a.txt.p7m").toPath()));
		// -attached embeds the content, so the .p7m alone yields the original bytes.
		assertArrayEquals("hello".getBytes(), (byte[]) attached.getSignedContent().getContent());
		assertEquals(1, signers(attached).size());
		assertEquals(0, TestEnv.run(dir, "-batch", "-uid=u1", "-file=a.txt", "-pkcs7").exit);
		CMSProcessableByteArray content = new CMSProcessableByteArray(Files.readAllBytes(a.toPath()));
		File p7s = new File(dir, "a.txt.p7s");
		assertEquals(1, signers(new CMSSignedData(content, Files.readAllBytes(p7s.toPath()))).size());
		new File(dir, "out").mkdir();
		// Adding a signature to a.txt.p7s writes out/a.txt.p7s.p7s; it still verifies against
		// a.txt's bytes and now holds two signers, both checked with the same certificate.
		assertEquals(0, TestEnv.run(dir, "-batch", "-uid=u1", "-file=a.txt.p7s", "-pkcs7", "-add_signature", "-dst_dir=out").exit);
		byte[] twice = Files.readAllBytes(new File(dir, "out/a.txt.p7s.p7s").toPath());
		assertEquals(2, signers(new CMSSignedData(content, twice)).size());
	}

	@Test
	public void timeStampTokenStampsTheSignatureAndAMissingServerLeavesItUnstamped() throws Exception {
		File dir = TestEnv.folder("pkcs7tsa");
		File a = TestEnv.write(new File(dir, "a.txt"), "stamped");
		TestEnv.user(dir, "u1", "signer", "1234");
		assertEquals(0, TestEnv.run(dir, "-batch", "-uid=u1", "-file=a.txt", "-pkcs7", "-tsa").exit);
		CMSSignedData sd = new CMSSignedData(new CMSProcessableByteArray(Files.readAllBytes(a.toPath())),
				Files.readAllBytes(new File(dir, "a.txt.p7s").toPath()));
		SignerInformation si = (SignerInformation) signers(sd).iterator().next();
		// The time stamp sits as an unsigned attribute under this OID; its first value holds the
		// token's CMS encoding, rebuilt here as CMSSignedData.
		Attribute stamp = si.getUnsignedAttributes().get(new org.bouncycastle.asn1.DERObjectIdentifier("1.2.840.113549.1.9.16.2.14"));
		TimeStampToken token = new TimeStampToken(new CMSSignedData(stamp.getAttrValues().getObjectAt(0).getDERObject().getEncoded()));
		assertEquals(CMSSignedDataGenerator.DIGEST_SHA256, si.getDigestAlgOID());
		// The token's imprint must equal the SHA-256 of the signature bytes, matching the SHA-256
		// digest algorithm the signer uses.
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(si.getSignature()),
				token.getTimeStampInfo().getMessageImprintDigest());
		TestEnv.setParam(dir, "tsa_url", "http://127.0.0.1:8399/");
		// With the server unreachable the run still ends with 0 and overwrites the file; the
		// signer then has no unsigned attributes at all, so getUnsignedAttributes gives null, and
		// the log names the server.
		assertEquals(0, TestEnv.run(dir, "-batch", "-uid=u1", "-file=a.txt", "-pkcs7", "-tsa", "-overwrite").exit);
		sd = new CMSSignedData(new CMSProcessableByteArray(Files.readAllBytes(a.toPath())),
				Files.readAllBytes(new File(dir, "a.txt.p7s").toPath()));
		assertNull(((SignerInformation) signers(sd).iterator().next()).getUnsignedAttributes());
		assertTrue(TestEnv.log(dir).contains("Could not connect TSA server : http://127.0.0.1:8399/"));
	}
}
