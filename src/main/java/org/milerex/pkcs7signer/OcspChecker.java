/*
 * Checks X509 certificate revocation status over OCSP and turns the results into status text or
 * Bulgarian error messages. The static checkCertificate path delegates to the configured
 * NotaryFactory and maps its exception code through getErrorDescription. The instance path
 * checkOcspStatus builds a CertificateID with createCertId, adds a nonce, posts the request with
 * sendOcspRequest, and validates the reply in order: response status, responder validity, nonce,
 * responder authorization, signature. Only then does checkCertStatus record a per-certificate
 * status. Checked failures in the private helpers are rethrown unchecked through sneakyThrow, and
 * checkOcspStatus catches and logs several of them.
 */
package org.milerex.pkcs7signer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.bouncycastle.asn1.BERConstructedOctetString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.ocsp.CertID;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.OCSPException;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPReqGenerator;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.ocsp.OCSPRespStatus;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.SingleResp;
import org.bouncycastle.ocsp.UnknownStatus;
import org.milerex.jdigidoc.DigiDocException;
import org.milerex.jdigidoc.Params;
import org.milerex.jdigidoc.SignedDoc;
import org.milerex.jdigidoc.factory.NotaryFactory;
import org.milerex.util.Base64Util;
import org.milerex.util.CertificateUtil;
import org.milerex.util.SignerUtil;

/**
 * Declared final and never subclassed. checkOcspStatus and checkCertStatus are instance methods,
 * so the OCSP path needs an instance; the other members are static.
 */
public final class OcspChecker
{
	/**
	 * Maps a DigiDocException code to user-facing text. Codes 118 to 127 embed the message
	 * argument after the fixed text; every other code ignores it.
	 */
	private static String getErrorDescription(int errorCode, String message) {
		// Any code without a case, for example 5 or 200, falls through the switch and returns this
		// same text as code 0.
		String errStr = "Неизвестна грешка";
		switch(errorCode) {
			case 0:
				errStr = "Неизвестна грешка";
				break;
			case 1:
				errStr = "ОК";
				break;
			case 10:
				errStr = "Грешка при четене от digidoc файла";
				break;
			case 11:
				errStr = "Грешка при запис на digidoc файла";
				break;
			case 12:
				errStr = "Грешка: този документ не е в digidoc формат";
				break;
			case 13:
				errStr = "Грешка: поддържаните версии на digidoc форматите са 1.0, 1.1, 1.2 и 1.3";
				break;
			case 14:
				errStr = "Грешка: не е възможно да се добавят или премахват файлове с данни от контейнера, след като положен подписа";
				break;
			case 20:
				errStr = "Грешка: тази версия поддържа само SHA1 алгоритъм за хеширане на документите";
				break;
			case 21:
				errStr = "Грешна дължина на SHA1 хеша. Дължината на SHA1 хеша е винаги 20 байта";
				break;
			case 22:
				errStr = "Грешен URI в digidoc документа. URI трябва да е във формат: #<DataFile-ID>";
				break;
			case 23:
				errStr = "Грешка: текущата версия поддържа XML файлове без трансформации или само с една трансформация с detached файл";
				break;
			case 24:
				errStr = "Грешен алгоритъм на подписване";
				break;
			case 25:
				errStr = "Грешка: текущата версия поддържа само каноничен XML 1.0";
				break;
			case 26:
				errStr = "Грешка: най-малко 2 полета Reference са задължителни";
				break;
			case 27:
				errStr = "Грешка: текущата версия поддържа само следните content types: DETATCHED, EMBEDDED и EMBEDDED_BASE64";
				break;
			case 28:
				errStr = "Грешка: в digidoc контейнера трябва да е указано поне едно име на подписан файл";
				break;
			case 29:
				errStr = "Грешка: Id атрибутът на подписания файл е задължителен. Стойността на Id атрибута трябва да е със следния формат: D<number>";
				break;
			case 30:
				errStr = "Грешка: в digidoc контейнера трябва да е указан MIME типа на файла";
				break;
			case 31:
				errStr = "Грешка: подписания файл в digidoc контейнера трябва да има големина по голяма от 0 байта";
				break;
			case 32:
				errStr = "Грешка: единственият поддържан алгоритъм за подписване е SHA1";
				break;
			case 33:
				errStr = "Грешна дължина на SHA1 хеша на подписания файл. Дължината на SHA1 хеша е винаги 20 байта";
				break;
			case 34:
				errStr = "Грешка: в digidoc контейнера трябва да е указан атрибутът name на подписания файл";
				break;
			case 35:
				errStr = "Грешка: в digidoc контейнера трябва да е указана стойността на  атрибута name на подписания файл";
				break;
			case 36:
				errStr = "Грешка: Id атрибутът на подписа е задължителен";
				break;
			case 37:
				errStr = "Грешка: липсва стойност на Id атрибутът на подписа. Дължината на RSA подписа трябва да е най-малко 128 байта";
				break;
			case 38:
				errStr = "Грешна стойност на подписа";
				break;
			case 39:
				errStr = "Грешка: липсва сертификатът, с който е подписан файла";
				break;
			case 40:
				errStr = "Грешка: липсва времето на подписване на файла";
				break;
			case 41:
				errStr = "Грешка: тази версия поддържа само SHA1 алгоритъм за хеширане на сертификатите";
				break;
			case 42:
				errStr = "Грешка: липсва сериен номер на сертификата, с който е подписан файла";
				break;
			case 43:
				errStr = "Грешка: липсва атрибута Id на подписа. Той трябва да е във формат: <signature-id>-SignedProperties";
				break;
			case 44:
				errStr = "Грешка: подписа трябва да е указан във формат #<signature-id>";
				break;
			case 45:
				errStr = "Грешен формат на датата";
				break;
			case 46:
				errStr = "Грешка: атрибутът Id на сертификата, с който е подписан документа е задължителен. Той трябва да е във формат: <signature-id>-CERTINFO";
				break;
			case 47:
				errStr = "Грешка: атрибутът Id на сертификата на OCSP сървъра е задължителен. Той трябва да е във формат: <signature-id>-RESPONDER_CERTINFO";
				break;
			case 48:
				errStr = "Грешка: атрибутът Id на notary трябва да е във формат: #<notary-id>";
				break;
			case 49:
				errStr = "Грешка: ResponderId атрибутът не може да е празен";
				break;
			case 50:
				errStr = "Грешка: ProducedAt атрибутът не може да е празен";
				break;
			case 51:
				errStr = "Грешен алгоритъм на хеширане";
				break;
			case 52:
				errStr = "Грешка при хеширане";
				break;
			case 53:
				errStr = "Грешка: сертификатът на OCSP сървъра липсва или е грешен";
				break;
			case 54:
				errStr = "Грешно изчислен хеш";
				break;
			case 55:
				errStr = "Грешно заредени етикети";
				break;
			case 56:
				errStr = "Грешно зареден SignatureFactory обект";
				break;
			case 57:
				errStr = "Грешен драйвер на крипто-модула";
				break;
			case 58:
				errStr = "Грешен security crypto provider";
				break;
			case 59:
				errStr = "Грешка при четене от смарт картата";
				break;
			case 60:
				errStr = "Грешен PIN за достъп до смарт картата";
				break;
			case 61:
				errStr = "Грешка при подписване";
				break;
			case 62:
				errStr = "Грешка при прочитане на сертификата";
				break;
			case 63:
                                errStr = "Грешка 0 при затваряне на сесията към смарт картата";
                                break;
			case 64:
				errStr = "Грешка 1 при затваряне на сесията към смарт картата";
				break;
			case 65:
				errStr = "Грешка при създаване на OCSP request или грешка при изпращане на OCSP request";
				break;
			case 66:
				errStr = "Грешка при получаване на OCSP отговора";
				break;
			case 67:
				errStr = "Грешка при зареждане на OCSP конфигурацията";
				break;
			case 68:
				errStr = "Грешка при подписване на OCSP request";
				break;
			case 69:
				errStr = "Грешен OCSP отговор или невалидна стойност на nonce полето";
				break;
			case 70:
				errStr = "Грешка при верифициране на подписа на OCSP отговора";
				break;
			case 71:
				errStr = "Грешен OCSP отговор: полето nonce в OCSP отговора не съвпада с полето nonce в OCSP request";
				break;
			case 72:
				errStr = "Грешка при обработка на OCSP отговора";
				break;
			case 73:
				errStr = "Грешка при конвертиране на данните в UTF-8";
				break;
			case 74:
				errStr = "Грешно кодирани данни";
				break;
			case 75:
				errStr = "Грешка при обработка на XML документа";
				break;
			case 76:
				errStr = "Грешка при зареждане на DIGIDOC_FACTORY обекта";
				break;
			case 77:
				errStr = "Грешка при конвертиране на числа";
				break;
			case 78:
				errStr = "Данните в digidoc контейнера на са подписани коректно";
				break;
			case 79:
				errStr = "Грешен хеш при проверка на документа";
				break;
			case 80:
				errStr = "Грешка: липсва указател към SignedProperties елемента на digidoc документа";
				break;
			case 81:
				errStr = "Грешен подпис";
				break;
			case 82:
				errStr = "Сертификатът, с който е подписан документа е с изтекъл период на валидност";
				break;
			case 83:
				errStr = "Грешен подпис на OCSP сървъра";
				break;
			case 84:
				errStr = "Грешен статус на OCSP отговора";
				break;
			case 85:
				errStr = "Грешка при четене на сертификата на подписващия от смарт картата";
				break;
			case 86:
				errStr = "Грешка при зареждане на CANONICALIZATION_FACTORY обекта";
				break;
			case 87:
				errStr = "Грешка при CANONICALIZATION";
				break;
			case 88:
				errStr = "Cертификатът е прекратен или няма информация за статуса му в OCSP отговора";
				break;
			case 89:
				errStr = "Грешка при обработка на XML документа";
				break;
			case 90:
				errStr = "Грешка: подписа на документа няма OCSP потвърждение";
				break;
			case 91:
				errStr = "Грешка: сертификатът, с който е подписан документа е прекратен";
				break;
			case 92:
				errStr = "Грешка: статусът на сертификата , с който е подписан документа, не може да бъде определен";
				break;
			case 93:
				errStr = "Грешен сертификат на удостоверяващия орган – липсва разширение SubjectKeyIdentifier";
				break;
			case 94:
				errStr = "Грешка: системата работи само със сертификати издадени от Example CA ДУУ";
				break;
			case 95:
				errStr = "Грешка при зареждане на CRLFactory обекта";
				break;
			case 96:
				errStr = "Грешка при зареждане на CRL";
				break;
			case 97:
				errStr = "Грешка при записване на CRL във файл";
				break;
			case 98:
				errStr = "Грешка: този документ не е подписан";
				break;
			case 99:
				errStr = "Грешка: атрибутът name трябва задължително да присъства в digidoc документаа";
				break;
			case 100:
				errStr = "Грешка: стойността на <EncryptionProperty> елемента в digidoc документа е задължителна";
				break;
			case 101:
				errStr = "Грешка: RecipientsCertificate атрибутът е задължителен за digidoc документа";
				break;
			case 102:
				errStr = "Грешка: EncryptionMethod атрибутът е задължителен и в тази версия алгоритъмът трябва да е http://www.w3.org/2001/04/xmlenc#rsa-1_5";
				break;
			case 103:
				errStr = "Грешка: EncryptionMethod атрибутът е задължителен и в тази версия алгоритъмът трябва да е http://www.w3.org/2001/04/xmlenc#aes128-cbc";
				break;
			case 104:
				errStr = "Грешка: xmlns атрибутът е задължителен и в тази версия трябва да е http://www.w3.org/2001/04/xmlenc#";
				break;
			case 105:
				errStr = "Грешка: този документ не е в EncryptedData формат";
				break;
			case 106:
				errStr = "Грешка: <EncryptedKey> обекта не е открит";
				break;
			case 107:
				errStr = "Грешка при генериране на ключ за криптиране на XML документа";
				break;
			case 108:
				errStr = "Грешка при декриптиране на XML документа";
				break;
			case 109:
				errStr = "Грешка при криптиране на XML документа";
				break;
			case 110:
				errStr = "Грешка при криптиране на XML документаа";
				break;
			case 111:
				errStr = "Грешка при декриптиране на XML документа";
				break;
			case 112:
				errStr = "Грешка при криптиране на XML документа";
				break;
			case 113:
				errStr = "Грешка при компресиране на криптирания XML документ";
				break;
			case 114:
				errStr = "Грешка при декомпресиране на криптирания XML документ";
				break;
			case 115:
				errStr = "Грешка: невалиден статус на данните при компресиране/декомпресиране на XML документа";
				break;
			case 116:
				errStr = "Грешка при зареждане на CRYPTO SECURITY PROVIDER";
				break;
			case 117:
				errStr = "Грешка: не е открит сертификатът на OCSP сървъра в локалното хранилище за сертификати";
				break;
			case 118:
				// The exception message is concatenated as-is, so a null message appears in the
				// text as the word "null".
				errStr = "Грешка: сертификатът е прекратен с причина за прекратяване: unspecified на: " + message;
				break;
			case 119:
				errStr = "Грешка: сертификатът е прекратен с причина за прекратяване: keyCompromise на: " + message;
				break;
			case 120:
				errStr = "Грешка: сертификатът е прекратен с причина за прекратяване: cACompromise на: " + message;
				break;
			case 121:
				errStr = "Грешка: сертификатът е прекратен с причина за прекратяване: affiliationChanged на: " + message;
				break;
			case 122:
				errStr = "Грешка: сертификатът е прекратен с причина за прекратяване: superseded на: " + message;
				break;
			case 123:
				errStr = "Грешка: сертификатът е прекратен с причина за прекратяване: cessationOfOperation на: " + message;
				break;
			case 124:
				errStr = "Грешка: сертификатът е прекратен с причина за прекратяване: certificateHold на: " + message;
				break;
			case 125:
				errStr = "Грешка: сертификатът е прекратен с причина за прекратяване: removeFromCRL на: " + message;
				break;
			case 126:
				errStr = "Грешка: сертификатът е прекратен с причина за прекратяване: privilegeWithdrawn на: " + message;
				break;
			case 127:
				errStr = "Грешка: сертификатът е прекратен с причина за прекратяване: aACompromise на: " + message;
				break;
			case 128:
				errStr = "Грешка: стаусът на сертификата не може да бъде определен (статус unknown)";
				break;
		}
		return errStr;
	}

	//Проверява дали даден сертификат е невалиден
	public static String checkCertificate(X509Certificate cert) 
	{
	    // Runs on every call; Security.addProvider returns -1 and changes nothing when a provider
	    // with the same name is already installed, so repeated calls do not stack providers.
	    Security.addProvider(new BouncyCastleProvider());
		// Configuration is loaded from the file named here on each call, so edits to it take
		// effect on the next check without a restart.
		Params dConf = new Params("digidoc.ini");
		try
		{
			// ocsp client
			NotaryFactory nf = dConf.getNotaryFactory();
			// A normal return means the notary found no problem. Only DigiDocException is
			// translated; any runtime exception propagates to the caller.
			nf.checkCertificate(cert);
		} catch (DigiDocException ex) {
			// The code and message are converted into the localized description, so callers
			// receive text rather than the exception.
			return getErrorDescription(ex.getCode(), ex.getMessage());
		}
		// "GOOD" is the only success marker; all failures come back as descriptive text, so
		// callers must compare against this exact string.
		return "GOOD";
	}

	/**
	 * Builds the OCSP CertID for cert from its issuer caCert: a SHA-1 hash of the issuer's encoded
	 * subject name, the issuer's SubjectKeyIdentifier bytes, and cert's serial number. Returns
	 * null when the issuer carries no SubjectKeyIdentifier.
	 */
	private static CertificateID createCertId(X509Certificate cert, X509Certificate caCert)
	{
		CertID id = null;
		try
		{
			// The digest is requested from the "BC" provider, so this fails with
			// NoSuchProviderException, rethrown unchecked, unless that provider has been added
			// first.
			MessageDigest md = MessageDigest.getInstance(OIWObjectIdentifiers.idSHA1.getId(), "BC");
			SignerUtil.log("CA CERTIFICATE: " + (caCert != null ? caCert.toString() : "NULL"), 1);
			X509Principal subjectPrincipal = PrincipalUtil.getSubjectX509Principal(caCert);
			SignerUtil.log("CA ISSUER: " + (subjectPrincipal != null ? subjectPrincipal.getName() : "NULL"), 1);
			// With no principal the digest runs over zero bytes, so the name hash becomes the
			// SHA-1 of empty input, and the request can then match no response.
			if(subjectPrincipal != null) md.update(subjectPrincipal.getEncoded()); else SignerUtil.log("COULD NOT FIND ISSUER NAME", -1);
			// digest() also resets md, but md is not used again.
			BERConstructedOctetString issuerName = new BERConstructedOctetString(md.digest());
			byte[] skiExtension = new byte[0];
			// getExtensionValue returns the DER-encoded OCTET STRING wrapping the extension value,
			// or null when the extension is absent; both null and the empty default lead to the
			// null result below.
			if(caCert != null) skiExtension = caCert.getExtensionValue(X509Extensions.SubjectKeyIdentifier.getId()); else SignerUtil.log("COULD NOT FIND ISSUER KEY", -1);	
			SignerUtil.log("ISSUER KEY HASH : " + (skiExtension != null ? skiExtension.length : 0), 1);
			if(skiExtension != null && skiExtension.length != 0) {
				// Strips two 2-byte DER headers: the outer OCTET STRING wrapper and the inner
				// OCTET STRING of the key identifier. For a 20-byte key id the value is 04 16 04
				// 14 followed by 20 bytes, 24 in total, and 24 - 4 = 20 bytes are kept. This
				// assumes short-form lengths under 128 bytes.
				byte[] keyIdentifier = new byte[skiExtension.length - 4];
				System.arraycopy(skiExtension, 4, keyIdentifier, 0, keyIdentifier.length);
				BERConstructedOctetString issuerKey = new BERConstructedOctetString(keyIdentifier);
				// The hash algorithm is always SHA-1, matching the name digest above; the serial
				// is taken from the subject certificate, not the CA.
				id = new CertID(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1.getId()), issuerName, issuerKey, new DERInteger(cert.getSerialNumber()));
			}
			else {
				SignerUtil.log("CA CERTIFICATE HAS NO SubjectKeyIdentifier EXTENSION", -1);
			}
		}
		catch(Throwable ex) {
			throw sneakyThrow(ex);
		}
		CertificateID certId = null;
		// Wraps the ASN.1 structure in the higher-level CertificateID used by the request
		// generator and response matching; stays null when no SubjectKeyIdentifier was found.
		if(id != null) certId = new CertificateID(id);
		return certId;
	}

	/**
	 * POSTs the DER request to url and parses the body as an OCSPResp. Returns null when the
	 * response body is empty. I/O and parse failures escape unchecked through sneakyThrow.
	 */
	private static OCSPResp sendOcspRequest(OCSPReq ocspReq, String url, int timeout)
	{
		OCSPResp ocspResp = null;
		try
		{
			// Encoding happens before connecting, so an unencodable request fails without any
			// network traffic.
			byte[] data = ocspReq.getEncoded();
			URL urladdr = new URL(url);
			URLConnection conn = urladdr.openConnection();
			conn.setAllowUserInteraction(false);
			conn.setUseCaches(false);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			// Only connection setup is bounded by timeout, in milliseconds; no read timeout is
			// set, so a server that accepts and then stalls blocks the read loop.
			conn.setConnectTimeout(timeout);
			conn.setRequestProperty("Content-Type", "application/ocsp-request");
			OutputStream os = conn.getOutputStream();
			os.write(data);
			// The output stream is closed before getInputStream, which completes the request body
			// before the response is read.
			os.close();
			InputStream is = conn.getInputStream();
			// getContentLength is -1 when the header is absent; the response is then read to its end.
			int left = conn.getContentLength();
			int read = 0;
			byte[] resp = null;
			// A declared Content-Length of 0 skips reading entirely, leaving resp null, so this
			// method returns null.
			if (left != 0)
			{ // read server OCSPResponse into byte array
				// Appends whatever is currently available, at least one byte, until Content-Length
				// bytes have been counted or the stream ends. Each pass copies the buffer again to
				// grow it.
				do
				{
					byte[] curr = new byte[Math.max(is.available(), 1)];
					read = is.read(curr);
					// A -1 from read means end of stream. It stops the loop early even when fewer
					// than Content-Length bytes arrived, and the parser then receives the
					// truncated bytes.
					if (read < 0) break;
					if (resp == null)
					{
						resp = new byte[read];
						System.arraycopy(curr, 0, resp, 0, read);
					}
					else
					{
						byte[] tmp = new byte[resp.length + read];
						System.arraycopy(resp, 0, tmp, 0, resp.length);
						System.arraycopy(curr, 0, tmp, resp.length, read);
						resp = tmp;
					}
				}
				while (left < 0 || (left -= read) > 0);
			}
			is.close();
			// The whole accumulated body is parsed at once; malformed bytes raise IOException from
			// the constructor, which is rethrown unchecked.
			if (resp != null) ocspResp = new OCSPResp(resp);
		}
		catch(Throwable ex) {
			throw sneakyThrow(ex);
		}
		return ocspResp;
	}

	/**
	 * Finds the single response matching cert and records the result via setStatusText as "revoked",
	 * "good" or "unknown". When nothing matches, or the revocation reason is not one listed, no
	 * value is set.
	 */
	private TimestampServer checkCertStatus(X509Certificate cert, X509Certificate caCert, BasicOCSPResp ocspResp)
	{
		// A fresh holder whose status text stays unset unless a matching response sets it, so
		// callers must handle the unset state.
		TimestampServer status = new TimestampServer();
		SignerUtil.log("Checking response status, CERT: " + SignedDoc.formatDn(cert.getSubjectDN().toString()) + " SEARCH: " + SignedDoc.formatDn(cert.getIssuerDN().toString()), 1);
		SignerUtil.log("CERT: " + SignedDoc.formatDn(cert.getSubjectDN().toString()) + " ISSUER: " + SignedDoc.formatDn(cert.getIssuerDN().toString()) , 1);
		SignerUtil.log("CA CERT: " + SignedDoc.formatDn(caCert.getSubjectDN().toString()), 1);		
		SingleResp[] singleResps = ocspResp.getResponses();
		// The CertificateID is rebuilt from the same inputs used for the request, so it matches
		// what was asked for.
		CertificateID certId = createCertId(cert, caCert);
		SignerUtil.log("Search alg: " + certId.getHashAlgOID() + " serial: " + certId.getSerialNumber()
				+ " issuer: " + Base64Util.encode(certId.getIssuerKeyHash(), 76)
				+ " subject: " + Base64Util.encode(certId.getIssuerNameHash(), 76), 1);

		boolean matchFound = false;
		for (SingleResp singleResp : singleResps)
		{
			CertificateID respCertId = singleResp.getCertID();
			Date thisUpdate = singleResp.getThisUpdate();
			Date nextUpdate = singleResp.getNextUpdate();
			if(respCertId != null)
			{
				// Log CertificateID
				SignerUtil.log("Got alg: " + respCertId.getHashAlgOID() + " serial: " + respCertId.getSerialNumber()
					+ " issuer: " + Base64Util.encode(respCertId.getIssuerKeyHash(), 76)
					+ " subject: " + Base64Util.encode(respCertId.getIssuerNameHash(), 76), 1);
				// Matching uses the hash algorithm, serial number and issuer name hash; the issuer
				// key hash is logged but not compared. Two issuers with the same name and an
				// overlapping serial would therefore match.
				if(certId.getHashAlgOID().equals(respCertId.getHashAlgOID()) &&
				   certId.getSerialNumber().equals(respCertId.getSerialNumber()) &&
				   SignedDoc.compareDigests(certId.getIssuerNameHash(), respCertId.getIssuerNameHash()))
				{
					SignerUtil.log("Found it!", 1);
					matchFound = true;
					// In Bouncy Castle a good status is represented as null
					// (CertificateStatus.GOOD), so the null branch below means good.
					Object certStatus = singleResp.getCertStatus();
					if (certStatus != null)
					{
						SignerUtil.log("CertStatus: " + certStatus.getClass().getName(), 1);
						if (certStatus instanceof RevokedStatus)
						{
							RevokedStatus revStatus = (RevokedStatus)certStatus;
							Date revocationTime = revStatus.getRevocationTime();
							// A revocation without a reason code is treated as unspecified, so it
							// still yields "revoked".
							int reason = revStatus.hasRevocationReason() ? revStatus.getRevocationReason() : CRLReason.unspecified;
							switch(reason)
							{
								case CRLReason.unspecified :
									SignerUtil.log("Certificate has been revoked! Revocation reason : " + reason, -1);
									status.setStatusText("revoked");
									break;
								case CRLReason.keyCompromise :
									SignerUtil.log("Certificate has been revoked! Revocation reason : " + reason, -1);
									status.setStatusText("revoked");
									break;
								case CRLReason.cACompromise :
									SignerUtil.log("Certificate has been revoked! Revocation reason : " + reason, -1);
									status.setStatusText("revoked");
									break;
								case CRLReason.affiliationChanged :
									SignerUtil.log("Certificate has been revoked! Revocation reason : " + reason, -1);
									status.setStatusText("revoked");
									break;
								case CRLReason.superseded :
									SignerUtil.log("Certificate has been revoked! Revocation reason : " + reason, -1);
									status.setStatusText("revoked");
									break;
								case CRLReason.cessationOfOperation :
									SignerUtil.log("Certificate has been revoked! Revocation reason : " + reason, -1);
									status.setStatusText("revoked");
									break;
								case CRLReason.certificateHold : 
									SignerUtil.log("Certificate has been revoked! Revocation reason : " + reason, -1);
									status.setStatusText("revoked");
									break;
								// removeFromCRL means the entry was lifted from hold, so this case
								// records "good" even though the status object is RevokedStatus.
								case CRLReason.removeFromCRL : 
									SignerUtil.log("Certificate has been revoked! Revocation reason : " + reason, -1);
									status.setStatusText("good");
									break;
								case CRLReason.privilegeWithdrawn : 
									SignerUtil.log("Certificate has been revoked! Revocation reason : " + reason, -1);
									status.setStatusText("revoked");
									break;
								case CRLReason.aACompromise : 
									SignerUtil.log("Certificate has been revoked! Revocation reason : " + reason, -1);
									status.setStatusText("revoked");
									break;
								// A reason value outside the listed constants leaves the status
								// text unset, so the certificate is neither revoked nor good to
								// the caller.
								default :
									break;
							}
						}
						else
						if (certStatus instanceof UnknownStatus)
						{
							SignerUtil.log("Certificate status is unknown!", -1);
							status.setStatusText("unknown");
						}
					}
					else
					{
                                          // A null status is Bouncy Castle's encoding of good.
                                          status.setStatusText("good");
					}
					// Stops at the first matching single response; later responses for the same
					// certificate are ignored.
					break;
				}
			}
		}
		// With no match the holder is returned with no status text, the same as an unlisted
		// revocation reason.
		if(matchFound == false) SignerUtil.log("Error checkCertStatus - not found ", -1);
		return status;
	}

	/**
	 * Queries OCSP for signingCert and fills the returned context step by step. The digest,
	 * timestamp and responder certificate may be set even when a later check fails. setCertStatus
	 * is reached only after the status, validity, nonce, authorization and signature checks all
	 * pass.
	 */
	public final SigningContext checkOcspStatus(X509Certificate signingCert, X509Certificate issuerCert, byte[] nonce)
	{
		// The context is returned on every path; which fields are filled shows how far the checks
		// got.
		SigningContext context = new SigningContext();
		// The configured timeout is in seconds and converted to milliseconds for the connection;
		// for example 30 becomes 30000.
		int timeoutInMillis = XadesSigner.xmlConfig.getOcspTimeout() * 1000;
		try
		{
			Security.addProvider(new BouncyCastleProvider());
			SignerUtil.log("Find CA for: " + SignedDoc.formatDn(signingCert.getIssuerDN().toString()), 1);
			SignerUtil.log("Check cert: " + SignedDoc.formatDn(signingCert.getSubjectDN().toString()), 1);
			SignerUtil.log("Check CA cert: " + SignedDoc.formatDn(issuerCert.getSubjectDN().toString()), 1);
			// the caller's nonce, or else a random one
			byte[] nonce2 = nonce;
			// With no caller nonce, 20 fresh bytes come from the DRBG SecureRandom algorithm.
			// NoSuchAlgorithmException from that lookup is caught below and leaves the context
			// empty.
			if (nonce2 == null) {
				nonce2 = new byte[20];
				SecureRandom.getInstance("DRBG").nextBytes(nonce2);
			}

			OCSPReqGenerator ocspReqGen = new OCSPReqGenerator();
			CertificateID certId = createCertId(signingCert, issuerCert);
			SignerUtil.log("Request for: " + certId.getHashAlgOID() + " serial: " + certId.getSerialNumber()
				+ " issuer: " + Base64Util.encode(certId.getIssuerKeyHash(), 76)
				+ " subject: " + Base64Util.encode(certId.getIssuerNameHash(), 76), 1);
			ocspReqGen.addRequest(certId);
			if (nonce2 != null)
			{
				BERConstructedOctetString nonceOctets = new BERConstructedOctetString(nonce2);
				// The nonce extension is marked non-critical, so a responder that ignores nonces
				// still answers; the reply check below then fails for lack of a nonce.
				X509Extension ext = new X509Extension(false, nonceOctets);
				Hashtable<DERObjectIdentifier, X509Extension> exts = new Hashtable<DERObjectIdentifier, X509Extension>(1);
				DERObjectIdentifier oid = new DERObjectIdentifier(OCSPObjectIdentifiers.id_pkix_ocsp_nonce.getId());
				exts.put(oid, ext);
				ocspReqGen.setRequestExtensions(new X509Extensions(exts));
			}
			// The requestor name is the signing certificate's subject; the request itself is not
			// signed.
			ocspReqGen.setRequestorName(new GeneralName(PrincipalUtil.getSubjectX509Principal(signingCert)));
			OCSPReq ocspReq = ocspReqGen.generate();
			SignerUtil.log("Sending ocsp request: " + ocspReq.getEncoded().length + " bytes", 1);
			SignerUtil.log("REQUEST:\n" + Base64Util.encode(ocspReq.getEncoded(), 0), 1);

			String url;
			// With AIA enabled the responder URL comes from the certificate's Authority
			// Information Access; otherwise it is the single configured address.
			if(XadesSigner.xmlConfig.isOcspAia()) {
				url = CertificateUtil.getOcspUrl(signingCert);
			}
			else {
				url = XadesSigner.xmlConfig.getOcspAddress();
			}
			// A missing URL returns the context before anything is sent, so no response or status
			// is set.
			if (url == null) {
			   SignerUtil.log("COULD NOT FIND OCSP URL", -1); 
			   return context;
			}
			
			// A connect timeout surfaces here as SocketTimeoutException, an IOException rethrown
			// unchecked. The IOException catch below still matches it by runtime type, so it is
			// logged and the empty context is returned.
			OCSPResp ocspResp = sendOcspRequest(ocspReq, url, timeoutInMillis);
			SignerUtil.log("Got ocsp response: " + ocspResp.getEncoded().length + " bytes", 1);
			SignerUtil.log("RESPONSE:\n" + Base64Util.encode(ocspResp.getEncoded(), 0), 1);

			// The raw response is stored before its status is examined, so even rejected responses
			// are kept in the context.
			context.setOcspResponse(ocspResp.getEncoded());
			StringHolder statusMessage = null;
			// The OCSP response status values; value 4 is not assigned.
			switch (ocspResp.getStatus())
			{
		
				case OCSPRespStatus.SUCCESSFUL :
					statusMessage = new StringHolder("Успешен");
					break;
				case OCSPRespStatus.MALFORMED_REQUEST :
					SignerUtil.log("Your request did not fit the RFC 2560 syntax!", -1);
					statusMessage = new StringHolder("OCSP request-ът не отговаря на RFC 2560");
					break;
				case OCSPRespStatus.INTERNAL_ERROR :
					SignerUtil.log("An internal error occured in the OCSP Server!", -1);
					statusMessage = new StringHolder("Вътрешна грешка в OCSP сървъра!");
					break;
				case OCSPRespStatus.TRY_LATER :
					SignerUtil.log("The server was too busy to answer you!", -1);
					statusMessage = new StringHolder("OCSP сървърът е прекалено натоварен. Опитайте по-късно!");
					break;
				case OCSPRespStatus.SIGREQUIRED :
					SignerUtil.log("Your request was not signed!", -1);
					statusMessage = new StringHolder("OCSP request-ът не е подписан!");
					break;
				case OCSPRespStatus.UNAUTHORIZED :
					SignerUtil.log("The server could not authenticate you!", -1);
					statusMessage = new StringHolder("OCSP сървърът не може да Ви автентифицира!");
					break;
				default :
					SignerUtil.log("Unknown OCSPResponse status code : " + ocspResp.getStatus(), -1);
					statusMessage = new StringHolder("Неизвестен OCSPResponse статус код : " + ocspResp.getStatus());
			}
			// Success is detected by this exact text from case SUCCESSFUL. Changing that message without
			// changing this check stops every response from being processed.
			if(statusMessage.getValue().equalsIgnoreCase("Успешен"))
			{
				// For a successful response this cast assumes the basic response type;
				// getResponseObject returns null when the response carries no bytes.
				BasicOCSPResp basicResp = (BasicOCSPResp)ocspResp.getResponseObject();
				if(basicResp == null) {
					SignerUtil.log("Could not BasicOCSPResp object in response", -1);
					return context;
				}
				// producedAt is stored before the responder and nonce checks, so it can be present
				// on a context that later fails.
				context.setTimestamp(basicResp.getProducedAt());
				X509Certificate[] chain = basicResp.getCerts("BC");
				// The first certificate in the response is taken as the responder's; a response that
				// carries none was signed by the CA itself.
				X509Certificate responderCert = chain.length > 0 ? chain[0] : issuerCert;
				context.setCertificate(responderCert);
				// check responder certificate validity
				try
				{
					// Validity is checked against the current time, not against producedAt.
					responderCert.checkValidity();
				}
				catch(CertificateExpiredException ex) {
				    SignerUtil.log("OCSP CERTIFICATE EXPIRED", -1);
				    return context;
				}
				catch(CertificateNotYetValidException ex) {
				    SignerUtil.log("OCSP CERTIFICATE NOT YET VALID", -1);
				    return context;
				}
				// check nonce; a response without one fails the check
				byte[] replyNonce = null;
				X509Extension ext;
				X509Extensions xext = basicResp != null ? basicResp.getResponseExtensions() : null;
				// The nonce is read from the response extensions; the reply must echo the exact
				// bytes sent in nonce2.
				if (xext != null && (ext = xext.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce)) != null) replyNonce = ext.getValue().getOctets();
				if(!SignedDoc.compareDigests(nonce2, replyNonce)) {
				    SignerUtil.log("Invalid nonce value! Possible replay attack!", -1);
				    return context;
				}
				// responder must be the issuing CA or a responder delegated by it
				if (!isAuthorizedResponder(responderCert, issuerCert)) {
					SignerUtil.log("OCSP RESPONDER CERTIFICATE NOT ISSUED BY CA", -1);
					return context;
				}
				// verify OCSP response signature
				if (!basicResp.verify(responderCert.getPublicKey(), "BC")) {
					SignerUtil.log("COULD NOT VERIFY OCSP RESPONSE", -1); 
					return context;
				}
				// Reached only when every check above passed; the resulting holder may still carry
				// no status text.
				TimestampServer ocspCertStatus = checkCertStatus(signingCert, issuerCert, basicResp);
				context.setCertStatus(ocspCertStatus);
			}
		}
		catch(OCSPException ex) {
			// Each caught type is logged and falls through to return the partly filled context.
			// Other exceptions, such as a NullPointerException or a ClassCastException, propagate
			// to the caller.
			SignerUtil.logException(ex);
		}
		catch(IOException ex) {
			SignerUtil.logException(ex);
		}
		catch(NoSuchProviderException ex) {
			SignerUtil.logException(ex);
		}
		catch(NoSuchAlgorithmException ex) {
			SignerUtil.logException(ex);
		}
		catch(CertificateEncodingException ex) {
			SignerUtil.logException(ex);
		}
		catch(DigiDocException ex) {
			SignerUtil.logException(ex);
		}
		// Also reached when the response status is not successful: the context then holds only the
		// raw response.
		return context;
	}

	/**
	 * Accepts the CA itself, or a certificate whose signature verifies under the CA's public key
	 * and whose extended key usage lists OCSP signing.
	 */
	private static boolean isAuthorizedResponder(X509Certificate responderCert, X509Certificate caCert)
	{
		// Equality of X509Certificate compares the encoded forms, so this accepts only the
		// identical CA certificate.
		if (responderCert.equals(caCert)) return true;
		try
		{
			// verify throws a subtype of GeneralSecurityException when the signature does not
			// match, which the catch turns into false.
			responderCert.verify(caCert.getPublicKey());
			List<String> eku = responderCert.getExtendedKeyUsage();
			// A certificate with no extended key usage extension gets null here and is rejected,
			// even when the CA signed it.
			return eku != null && eku.contains(KeyPurposeId.id_kp_OCSPSigning.getId());
		}
		catch(GeneralSecurityException ex) {
			// Covers verification failures and CertificateParsingException from reading the
			// extended key usage; both count as unauthorized.
			return false;
		}
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// T is inferred as RuntimeException at each call site, so a checked exception leaves the
		// method without being declared. Callers write "throw sneakyThrow(ex)" so the compiler
		// treats the call as ending the path.
		throw (T) thrown;
	}
}
