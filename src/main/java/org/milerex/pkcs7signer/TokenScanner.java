/*
 * Finds signing certificates and keys on PKCS#11 smart cards through the IAIK wrapper, and also in
 * the Windows certificate store. listCards walks the slots of one driver and collects usable
 * certificates; findSlotId maps a token serial back to its slot; findCertificateKey and
 * findWindowsKey pick the key store entry whose truncated serial, issuer common name and expiry in
 * milliseconds all match. loadSigningCertificate then uses such credentials to decrypt a PKCS#12
 * store kept on the card and take its key. State shared across calls is the list of scanned slots,
 * Settings.slotNumber and the token cached by isTokenPresent.
 */
package org.milerex.pkcs7signer;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.objects.Data;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;

import org.milerex.jdigidoc.SignedDoc;
import org.milerex.progress.ProgressListener;
import org.milerex.util.INIFile;
import org.milerex.util.SignerUtil;

public final class TokenScanner {
	/**
	 * Static, so isTokenPresent on every instance shares it; it is set on first use and cleared
	 * only when a TokenException triggers a retry.
	 */
	private static Token cachedToken = null;
	/**
	 * Must hold a list before listCards scans with card type Siemens or Charismathics; listCards
	 * only appends to it, so a recorded slot stays skipped on later calls.
	 */
	public static LinkedList usedSlotIds; //slot ids already scanned for Siemens or Charismathics cards

	/**
	 * Returns a CertificateInfo for each certificate in the scanned slots that passes the checks
	 * below. A PKCS11Exception inside a slot is logged and the next slot is scanned; other
	 * exceptions propagate.
	 */
	public static LinkedList listCards(String cardType, String pkcs11Dll, ProgressListener progressListener)
			throws IOException, TokenException, CertificateException {
		LinkedList cs = new LinkedList();
		try {
			Module pkcs11Module = Module.getInstance(pkcs11Dll);
			pkcs11Module.initialize(null);
			if (progressListener != null) {
				progressListener.setMessage("<" + cardType + "> : Търсене по  слотове");
			}
			Token[] tokens;
			Slot[] slots;
			if (Settings.slotNumber == -1) {
				slots = pkcs11Module.getSlotList(true);
				tokens = new Token[slots.length];
			} else {
				slots = new Slot[1];
				slots[0] = new SmartCardSlot(pkcs11Module, Settings.slotNumber);
				tokens = new Token[slots.length];
			} //Slots with a token present, or the configured slot only

		  	for (int y = 0; y < slots.length; y++) {
		  		try {
		  			tokens[y] = slots[y].getToken();
		  			long slotId = tokens[y].getSlot().getSlotID();
		  			// -1 is for card types outside slot sharing, 1 for a Siemens or Charismathics
		  			// slot not yet seen, 2 for one already listed. Example: with 3 in usedSlotIds
		  			// and card type "Siemens", slot 3 gives 2 and is skipped, while slot 4 gives 1
		  			// and is recorded.
		  			int validSlot = -1; //has not status of used, but maybe not used

		  			if (cardType.equalsIgnoreCase("Siemens") || cardType.equalsIgnoreCase("Charismathics")) {
		  				validSlot = 1; //not used
		  				Iterator uslotIdsIter = usedSlotIds.iterator();

		  				while (uslotIdsIter.hasNext()) {
		  					Long uslotId = (Long) uslotIdsIter.next();
		  					if (uslotId.longValue() == slotId) {
		  						validSlot = 2; //used
		  						break;
		  					}
		  				}
		  				if (validSlot == 2) {
		  					continue; //skip used slot
		  				}
		  			} //for Siemens and Charismathics

		  			if (validSlot == 1) {
		  				// The slot is recorded before its token is read, so a slot that later
		  				// throws or has a blank serial is still skipped on the next call.
		  				usedSlotIds.add(Long.valueOf(slotId)); //mark the slot as used first
		  			}

		  			if (progressListener != null) {
		  				progressListener.setMessage("<" + cardType + "> : Сканиране на слот " + slotId);
		  			}

		  			TokenInfo tokenInfo = tokens[y].getTokenInfo();
		  			String serialNumber = SignerUtil.normalizeHex(tokenInfo.getSerialNumber());

		  			// A token with a blank serial is skipped; the scan goes on with the next slot.
		  			if (serialNumber.trim().equalsIgnoreCase("")) {
		  				continue;
		  			}

		  			SignerUtil.log("Token in slot with ID: " + slotId, 1);
		  			if (Settings.verbose) {
		  				System.out.print("[DEBUG] Token in slot with ID: ");
		  				System.out.println(slotId);
		  			}

		  			String manufacturerId = tokenInfo.getManufacturerID();
		  			SignerUtil.log("Manifacturer ID : " + manufacturerId, 1);

		  			// Siemens or Charismathics tokens are skipped when the driver ends with
		  			// cvP11.dll. Example: manufacturer "Siemens AG" with cvP11.dll makes the first
		  			// clause false, so no session is opened; with another driver both clauses are
		  			// true.
		  			if (((manufacturerId.indexOf("Siemens") < 0) || (!pkcs11Dll.endsWith("cvP11.dll")))
		  					&& ((manufacturerId.indexOf("Charismathics") < 0) || (!pkcs11Dll.endsWith("cvP11.dll")))) {
		  				// Read-only session with no login, so the search sees only objects
		  				// readable without the PIN.
		  				Session session = tokens[y].openSession(true, false, null, null);
		  				// Only tokens that report login required are searched; for any other token
		  				// the session is just opened and closed.
		  				if (tokenInfo.isLoginRequired()) {
		  					session.findObjectsInit(null);
		  					// Objects come one per findObjects call until an empty array;
		  					// findObjectsFinal ends the search before the session closes.
		  					iaik.pkcs.pkcs11.objects.Object[] objects = session.findObjects(1);
		  					CertificateFactory cf = null;

		  					while (objects.length > 0) {
		  						iaik.pkcs.pkcs11.objects.Object object = objects[0];

		  						if ((object instanceof X509PublicKeyCertificate)) {
		  							byte[] value = ((X509PublicKeyCertificate) object).getValue().getByteArrayValue();

		  							if (cf == null) {
		  								cf = CertificateFactory.getInstance("X.509");
		  							}

		  							X509Certificate cert = (X509Certificate) cf
		  									.generateCertificate(new ByteArrayInputStream(value));
		  							SignerUtil.log("Slot number : " + slotId + " contains card with certificate : cn = "
		  									+ SignerUtil.commonName(cert.getSubjectDN().toString())
		  									+ ", serial number : "
		  									+ cert.getSerialNumber().intValue(), 1);

		  							// Rejects CA certificates (getBasicConstraints is -1 only for
		  							// non-CA ones), certificates outside their validity,
		  							// certificates from an unsupported issuer and those without
		  							// digital signature key usage; only the first failing check is
		  							// logged.
		  							if ((cert.getBasicConstraints() >= 0) || (!SignerUtil.isWithinValidity(cert))
		  									|| (!SignerUtil.hasSupportedIssuer(cert)) || (!SignerUtil.hasDigitalSignature(cert))) {

		  								if (cert.getBasicConstraints() >= 0) {
		  									SignerUtil.log("Could not Sign with this certificate : "
		  											+ cert.getSerialNumber().intValue(), 0);
		  									if (Settings.verbose) {
		  										System.out.println("[DEBUG] Could not Sign with this certificate : "
		  												+ cert.getSerialNumber().intValue());
		  									}
		  								} else if (!SignerUtil.isWithinValidity(cert)) {
		  									SignerUtil.log("Certificate : " + cert.getSerialNumber().intValue()
		  											+ " is not yet valid or expired", 0);
		  									if (Settings.verbose) {
		  										System.out.println("[DEBUG] Certificate : " + cert.getSerialNumber().intValue()
		  												+ " is not yet valid or expired");
		  									}
		  								} else if (!SignerUtil.hasSupportedIssuer(cert)) {
		  									SignerUtil.log("Certificate : " + cert.getSerialNumber().intValue()
		  											+ " has not supported issuer", 0);
		  									if (Settings.verbose) {
		  										System.out.println("[DEBUG] Certificate : " + cert.getSerialNumber().intValue()
		  												+ " has not supported issuer");
		  									}
		  								} else if (!SignerUtil.hasDigitalSignature(cert)) {
		  									SignerUtil.log("Certificate : " + cert.getSerialNumber().intValue()
		  											+ " does not have 'Digital Signature' in KeyUsage", 0);
		  									if (Settings.verbose) {
		  										System.out.println("[DEBUG] Certificate : " + cert.getSerialNumber().intValue()
		  												+ " does not have 'Digital Signature' in KeyUsage");
		  									}
		  								}

		  							} else {
		  								// The normalised token serial kept here has the same form
		  								// that findSlotId and loadSigningCertificate compare
		  								// against.
		  								cs.add(new CertificateInfo(cert, pkcs11Dll, cardType, slotId, serialNumber));
		  							}
		  						}
		  						objects = session.findObjects(1);
		  					}
		  					session.findObjectsFinal();
		  				}
		  				session.closeSession();
		  			}
		  		}
		  		catch (PKCS11Exception pe) {
		  			if (pe.getMessage().equalsIgnoreCase("CKR_DEVICE_ERROR")) {
		  				SignerUtil.log("Could not open card with this dll : " + pkcs11Dll, 0);
		  				if (Settings.verbose) {
		  					System.out.println("[DEBUG]Could not open card with this dll : " + pkcs11Dll);
		  				}
		  			} else if (pe.getMessage().equalsIgnoreCase("CKR_TOKEN_NOT_RECOGNIZED")) {
		  				SignerUtil.log("Token not recognized with this dll : " + pkcs11Dll, 0);
		  				if (Settings.verbose) {
		  					System.out.println("[DEBUG]Token not recognized with this dll : " + pkcs11Dll);
		  				}
		  			} else {
		  				SignerUtil.log("Uknown Error reading SC info : " + pkcs11Dll + "\n" + pe.getMessage(), 0);
		  				if (Settings.verbose) {
		  					System.out.println("[DEBUG]Uknown Error reading SC info : " + pkcs11Dll + "\n" + pe.getMessage());
		  				}
		  			}
		  		}
		  	}

			// The module is left initialized: on Java 17 this wrapper shares the JDK's PKCS#11 module,
			// and finalizing it here would leave the SunPKCS11 provider made later a finalized module.
		} catch (PKCS11Exception pe) {
			// Raised during setup before the slot loop, so every branch returns an empty list.
			pe.printStackTrace();
			if (pe.getMessage().equalsIgnoreCase("CKR_DEVICE_ERROR")) {
				SignerUtil.log("Could not open card with this dll : " + pkcs11Dll, 0);
				if (Settings.verbose) {
					System.out.println("[DEBUG] Could not open card with this dll : " + pkcs11Dll);
				}
				return cs;
			} else if (pe.getMessage().equalsIgnoreCase("CKR_TOKEN_NOT_RECOGNIZED")) {
				SignerUtil.log("Token not recognized with this dll : " + pkcs11Dll, 0);
				if (Settings.verbose) {
					System.out.println("[DEBUG] Token not recognized with this dll : " + pkcs11Dll);
				}
				return cs;
			} else {
				SignerUtil.log(pe.toString(), -1);
				pe.printStackTrace();
				return cs;
			}
		}

		return cs;
	}

	/**
	 * Logs into the PKCS#11 key store with the PIN and takes the key of the first matching alias.
	 * With no match, privateKey stays null while certificate holds the last alias's certificate,
	 * so callers must test the key.
	 */
	public static SigningCredentials findCertificateKey(char[] userPin, int certSerial, String issuer, long expireDate, INIFile certCache) {
		PrivateKey privateKey = null;
		X509Certificate certificate = null;

		try {
			KeyStore.PasswordProtection protection = new KeyStore.PasswordProtection(userPin);
			KeyStore.Builder storeBuilder = KeyStore.Builder.newInstance("pkcs11", null, protection);
			KeyStore pkcs11Store = storeBuilder.getKeyStore();
			pkcs11Store.load(null, protection.getPassword());
			Enumeration aliases = pkcs11Store.aliases();

			while (aliases.hasMoreElements()) {
				String alias = (String) aliases.nextElement();
				certificate = (X509Certificate) pkcs11Store.getCertificate(alias);
				if (certificate != null) {
					String certIssuer = certificate.getIssuerDN().toString();
					int serial = certificate.getSerialNumber().intValue();
					long certExpireDate = certificate.getNotAfter().getTime();

					// Example: certSerial 4660 and issuer " Test CA " match a certificate with
					// serial 0x1234, issuer common name "TEST CA" and a notAfter equal in
					// milliseconds to expireDate.
					if ((serial == certSerial) && (SignerUtil.commonName(certIssuer).equalsIgnoreCase(issuer.trim()))
							&& (certExpireDate == expireDate)) {
						privateKey = (PrivateKey) pkcs11Store.getKey(alias, userPin);
						break;
					}
				}
			}
		} catch (Throwable e) {
			// The printed stack trace is searched so that a FailedLoginException nested as a cause
			// is still found. It blanks and saves the cached PIN and then calls Settings.fail with
			// 25; other failures are only logged.
			ByteArrayOutputStream err = new ByteArrayOutputStream();
			PrintStream errFile = new PrintStream(err);
			e.printStackTrace(errFile);

			String errMsg = err.toString();
			if (errMsg.indexOf("FailedLoginException") > 0) {
				// a wrong PIN clears the cached one
				certCache.setProperty("Certificate data", "pincache", "", null);
				certCache.save();
				Settings.fail((short) 25);
			} else {
				SignerUtil.log(e.toString(), -1);
				e.printStackTrace();
			}
		}

		return new SigningCredentials(privateKey, certificate);
	}

	/**
	 * Matches like findCertificateKey, but against the current user's Windows-MY store, without a
	 * PIN and without trimming the issuer. The store's provider is returned with the key.
	 */
	public static SigningCredentials findWindowsKey(int certSerial, String issuer, long expireDate) {
		PrivateKey privateKey = null;
		X509Certificate certificate = null;
		Provider provider = null;
		try {
			KeyStore windowsStore = KeyStore.getInstance("Windows-MY");
			windowsStore.load(null, null);
			Enumeration aliases = windowsStore.aliases();
			while (aliases.hasMoreElements()) {
				String alias = (String) aliases.nextElement();
				certificate = (X509Certificate) windowsStore.getCertificate(alias);
				String certIssuer = certificate.getIssuerDN().toString();
				int serial = certificate.getSerialNumber().intValue();
				long certExpireDate = certificate.getNotAfter().getTime();

				if ((serial == certSerial) && (SignerUtil.commonName(certIssuer).equalsIgnoreCase(issuer))
						&& (certExpireDate == expireDate)) {

					privateKey = (PrivateKey) windowsStore.getKey(alias, null);
					provider = windowsStore.getProvider();
					break;
				}
			}
		} catch (Throwable e) {
			SignerUtil.log(e.toString(), -1);
			e.printStackTrace();
		}
		return new SigningCredentials(privateKey, certificate, provider);
	}

	/**
	 * Returns the id of the slot whose normalised token serial equals cardSerial, ignoring case
	 * and surrounding spaces, or -1 if none does.
	 */
	public static long findSlotId(String pkcs11Driver, String cardSerial) throws IOException, TokenException {
		long slotId = -1L;
		Module pkcs11Module = Module.getInstance(pkcs11Driver);
		try {
			// listCards leaves the module initialized, so initializing again can report
			// CKR_CRYPTOKI_ALREADY_INITIALIZED; only that error is tolerated.
			pkcs11Module.initialize(null);
		} catch (TokenException te) {
			if (!te.getMessage().equalsIgnoreCase("CKR_CRYPTOKI_ALREADY_INITIALIZED")) {
				throw te;
			}
		}
		Token[] tokens;
		Slot[] slots;
		if (Settings.slotNumber == -1) {
			slots = pkcs11Module.getSlotList(true);
			tokens = new Token[slots.length];
		} else {
			slots = new Slot[1];
			slots[0] = new SmartCardSlot(pkcs11Module, Settings.slotNumber);
			tokens = new Token[slots.length];
		} //Slots with a token present, or the configured slot only

		for (int y = 0; y < slots.length; y++) {
			try {
				tokens[y] = slots[y].getToken();
				TokenInfo tokenInfo = tokens[y].getTokenInfo();

				String tokenSerial = SignerUtil.normalizeHex(tokenInfo.getSerialNumber());
				// Example: cardSerial "00AB12 " matches a normalised token serial "00ab12"; the
				// first match wins.
				if (cardSerial.trim().equalsIgnoreCase(tokenSerial.trim())) {
					return tokens[y].getSlot().getSlotID();
				}
			} catch (PKCS11Exception pe) {
				if (pe.getMessage().equalsIgnoreCase("CKR_DEVICE_ERROR")) {
				}
			} catch (Throwable t) {
				SignerUtil.log(t.toString(), -1);
				t.printStackTrace();
			}
		}

		return slotId;
	}

	/**
	 * Expects sc to carry a certificate and its private key, as findCertificateKey returns. The
	 * card must hold a Data object labelled with the decimal serial plus ".bin" that decrypts to a
	 * PKCS#12 store; a matching key there replaces sc, and with no match sc comes back unchanged.
	 */
	public static SigningCredentials loadSigningCertificate(String pkcs11Driver, long slotId, String cardSerial, SigningCredentials sc,
			char[] userPin) {
		X509Certificate certificate = sc.getCertificate();

		// the token keeps an encrypted PKCS#12 store as a data object named after the certificate serial
		String cardFileName = certificate.getSerialNumber().toString() + ".bin";
		char[] keyStorePassword = certificate.getSerialNumber().toString(16).toLowerCase().toCharArray();

		Provider provider = null;

		try {
			Module pkcs11Module = Module.getInstance(pkcs11Driver);
			try {
				// Any initialize error is ignored, so a module that is already initialized is
				// reused.
				pkcs11Module.initialize(null);
			} catch (TokenException te) {
			}
			Slot slot = new SmartCardSlot(pkcs11Module, slotId);
			Token token = slot.getToken();
			TokenInfo tokenInfo = token.getTokenInfo();
			String tokenSerial = SignerUtil.normalizeHex(tokenInfo.getSerialNumber());
			// Unlike findSlotId, this comparison is exact and case-sensitive.
			if (cardSerial.compareTo(tokenSerial) == 0) {
				Session session = token.openSession(true, false, null, null);

				try {
					// A failed login is ignored and the object search still runs.
					session.login(true, userPin);
				} catch (TokenException te) {
				}

				session.findObjectsInit(null);

				iaik.pkcs.pkcs11.objects.Object[] objects = session.findObjects(1);

				while (objects.length > 0) {
					iaik.pkcs.pkcs11.objects.Object object = objects[0];

					if ((object instanceof Data)) {
						Data dataObject = (Data) object;
						if (dataObject.getLabel().toString().equalsIgnoreCase(cardFileName)) {
							byte[] certDataBytes = dataObject.getValue().getByteArrayValue();
							// Decrypts with the certificate's public key and sc's private key; a
							// null result skips this object.
							byte[] certDataBytesDecrypted = SignerUtil.decryptBlocks(
									sc.getCertificate().getPublicKey(), sc.getPrivateKey(), certDataBytes);

							if (certDataBytesDecrypted != null) {
								KeyStore ks = KeyStore.getInstance("pkcs12");
								ks.load(new ByteArrayInputStream(certDataBytesDecrypted), keyStorePassword);
								PrivateKey pk = null;
								X509Certificate cc = null;

								Enumeration enumP12 = ks.aliases();

								while (enumP12.hasMoreElements()) {
									String alias = (String) enumP12.nextElement();
									cc = (X509Certificate) ks.getCertificate(alias);

									// The PKCS#12 entry must match the truncated serial and the
									// full issuer DN text; the new credentials keep the token
									// certificate but use the PKCS#12 key and provider.
									if ((cc.getSerialNumber().intValue() == certificate.getSerialNumber().intValue())
											&& (cc.getIssuerDN().toString().equals(certificate.getIssuerDN().toString()))) {
										pk = (PrivateKey) ks.getKey(alias, keyStorePassword);
										provider = ks.getProvider();
										sc = new SigningCredentials(pk, certificate, provider);
										break;
									}
								}

								// provider is set only on a match, so the object search stops at
								// the first store that yields a key.
								if (provider != null) {
									break;
								}
							}
						}
					}
					objects = session.findObjects(1);
				}
				session.findObjectsFinal();
				session.closeSession();
			}
		} catch (IOException ioE) {
			SignerUtil.log(ioE.toString(), -1);
			ioE.printStackTrace();
		} catch (TokenException cnE) {
			SignerUtil.log(cnE.toString(), -1);
			cnE.printStackTrace();
		} catch (NoSuchAlgorithmException naE) {
			SignerUtil.log(naE.toString(), -1);
			naE.printStackTrace();
		} catch (CertificateException ceE) {
			SignerUtil.log(ceE.toString(), -1);
			ceE.printStackTrace();
		} catch (KeyStoreException kE) {
			SignerUtil.log(kE.toString(), -1);
			kE.printStackTrace();
		} catch (UnrecoverableKeyException ukE) {
			SignerUtil.log(ukE.toString(), -1);
			ukE.printStackTrace();
		}

		return sc;
	}

	/**
	 * Compares the card serial with the cached token's serial; once a token is cached,
	 * pkcs11Driver and slotId are ignored until a retry clears it.
	 */
	public final boolean isTokenPresent(String pkcs11Driver, long slotId, String cardSerial, int retries) {
		try {
			if (cachedToken == null) {
				Module pkcs11Module = Module.getInstance(pkcs11Driver);
				try {
					pkcs11Module.initialize(null);
				} catch (TokenException te) {
				}
				Slot slot = new SmartCardSlot(pkcs11Module, slotId);
				cachedToken = slot.getToken();
			}
			TokenInfo tokenInfo = cachedToken.getTokenInfo();
			String tokenSerial = SignerUtil.normalizeHex(tokenInfo.getSerialNumber());
			// Any serial difference returns false and keeps the cached token.
			if (cardSerial.compareTo(tokenSerial) == 0) {
				return true;
			}
			return false;
		} catch (IOException ioE) {
			SignerUtil.log(ioE.toString(), -1);
			ioE.printStackTrace();
			return false;
		} catch (TokenException cnE) {
			// retries counts total attempts: with 3, failures recurse with 2 and then 1, and the
			// third failure logs and returns false.
			retries--;
			if (retries > 0) {
				// drop the cached token and try again with a fresh one
				cachedToken = null;
				return isTokenPresent(pkcs11Driver, slotId, cardSerial, retries);
			}
			SignerUtil.log(cnE.toString(), -1);
			cnE.printStackTrace();
		}
		return false;
	}
}
