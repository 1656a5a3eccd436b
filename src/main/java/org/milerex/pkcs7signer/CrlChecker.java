/*
 * Decides whether an X.509 certificate is revoked by checking a CRL and returns an int code.
 * checkCertificate takes the CRL from a local file or from a URL read out of the certificate's CRL
 * distribution points extension, then parses it, verifies it against the issuer's key, checks that
 * it is current and looks up the certificate's serial number. It returns 100 when the certificate
 * is not revoked, 0 or the CRL reason code when it is revoked, and a negative value for each
 * failure.
 */
package org.milerex.pkcs7signer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DEREnumerated;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.extension.X509ExtensionUtil;
import org.milerex.jdigidoc.DigiDocException;
import org.milerex.util.CrlReason;
import org.milerex.util.SignerUtil;
import org.milerex.util.UrlDownloader;

/**
 * Checks a certificate against a CRL, taken from a local file when Settings.localCrlFile is
 * set, otherwise downloaded from the certificate's first CRL distribution point URL.
 */
public final class CrlChecker {

  /**
   * Returns 100 when the certificate is absent from the CRL. When it is present, returns 0, or the
   * reason code from the entry's reasonCode extension if it has one. For example, an entry with
   * keyCompromise returns 1, and an entry without a reason extension returns 0, so 0 cannot tell
   * an unspecified reason from a missing one.
   */
  private static int checkRevocation(X509Certificate cert, X509CRL crl) throws IOException {
    int code = 100;
    if(crl.isRevoked(cert)) {
      X509CRLEntry crlEntry = crl.getRevokedCertificate(cert.getSerialNumber());
      code = 0;
      SignerUtil.log("REVOCATION DETAILS :", code);
      SignerUtil.log("CERTIFICATE NUMBER : " + crlEntry.getSerialNumber(), code);
      SignerUtil.log("ISSUER : " + crl.getIssuerX500Principal(), code);
      if (crlEntry.hasExtensions()) {
        byte[] value = crlEntry.getExtensionValue(X509Extensions.ReasonCode.getId());
        if(value != null) {
          // getExtensionValue returns the DER OCTET STRING wrapper, and fromExtensionValue unwraps
          // it to the ENUMERATED reason value.
          DEREnumerated reasonCode = (DEREnumerated)X509ExtensionUtil.fromExtensionValue(value);
          SignerUtil.log("REASON CODE : " + reasonCode.getValue(), code);
          code = reasonCode.getValue().intValue();
        }
      }
    }
    return code;
  }


  private static X509CRL loadCrl(ByteArrayOutputStream out)
      throws CRLException, CertificateException {
    InputStream inStream = null;
    try {
      // The buffer's bytes are taken as the whole input, from offset 0 to the full length.
      inStream = new ByteArrayInputStream(out.toByteArray(), 0, out.toByteArray().length);
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      // generateCRL parses a DER or PEM CRL and throws CRLException on bad data, which
      // checkCertificate maps to -5.
      X509CRL crl = (X509CRL) cf.generateCRL(inStream);
      return crl;
    } finally {
      if(inStream != null) {
        try {
          inStream.close();
        } catch (IOException e) {
          // skip
        }
      }
    }
  }

  private static X509CRL loadCrlFile(String path)
      throws FileNotFoundException, CRLException, CertificateException {
    InputStream inStream = null;
    try {
      inStream = new FileInputStream(path);
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      X509CRL crl = (X509CRL) cf.generateCRL(inStream);
      return crl;
    } finally {
      if(inStream != null) {
        try {
          inStream.close();
        } catch (IOException e) {
          // skip
        }
      }
    }
  }

  /**
   * Returns true or throws, so the result is never false and every verification failure surfaces
   * as an exception in checkCertificate.
   */
  private static boolean verifySignature(X509CRL crl, X509Certificate caCert)
      throws NoSuchProviderException, CRLException, NoSuchAlgorithmException, CertificateException,
      InvalidKeyException, SignatureException {
    BouncyCastleProvider bcProvider = new BouncyCastleProvider();
    boolean verified = false;
    // The BC provider is registered only for the verify call and removed in finally, even when
    // verify throws; one that was registered before stays.
    boolean added = Security.addProvider(bcProvider) != -1;
    try {
      // Verifying with the provider named "BC" needs that provider registered; without it the call
      // throws NoSuchProviderException, which leads to -5.
      crl.verify(caCert.getPublicKey(), "BC");
      verified = true;
    } finally {
      if (added) {
        Security.removeProvider("BC");
      }
    }
    return verified;
  }

  /**
   * Uses strict comparisons, so the CRL is current only between thisUpdate and nextUpdate,
   * excluding both ends. For example, thisUpdate at 10:00, nextUpdate at 10:00 the next day and
   * now at 12:00 gives true.
   */
  private static boolean isCrlCurrent(X509CRL crl) {
    Date thisUpdate = crl.getThisUpdate();
    Date nextUpdate = crl.getNextUpdate();
    Date now = new Date();
    return (now.before(nextUpdate) && now.after(thisUpdate));
  }

  /**
   * Walks a parsed ASN.1 tree depth first and collects each implicitly tagged leaf's octets as a
   * URL string, in document order. Sequences are flattened, explicit non-empty tags are unwrapped,
   * and any other object type yields null, which the caller skips.
   */
  private static Vector extractUrls(DERObject object) {
    if (object instanceof DERSequence) {
      Vector urls = new Vector();
      DERSequence seq = (DERSequence) object;

      @SuppressWarnings("rawtypes")
      Enumeration objects = seq.getObjects();
      while (objects.hasMoreElements()) {
        DERObject element = (DERObject) objects.nextElement();
        Vector recUrls = extractUrls(element);
        if (recUrls != null) {
          urls.addAll(recUrls);
        }
      }
      return urls;
    } else if (object instanceof DERTaggedObject) {
      DERTaggedObject taggedObject = (DERTaggedObject) object;
      if(taggedObject.isExplicit() && !taggedObject.isEmpty()) {
        return extractUrls(taggedObject.getObject());
      }
      DEROctetString urlOctets = (DEROctetString) taggedObject.getObject();
      // Builds the string with the platform default charset.
      String urlValue = new String(urlOctets.getOctets());
      Vector urls = new Vector();
      urls.add(urlValue);
      return urls;
    } else {
      return null;
    }
  }

  public static int checkCertificate(X509Certificate cert) {
    try {
      // A local CRL file takes priority, and the certificate's distribution points are then never
      // read.
      if (Settings.localCrlFile != null) {
        SignerUtil.log("USING LOCAL CRL FILE : " + Settings.localCrlFile, 1);
        File file = new File(Settings.localCrlFile);
        // A missing or zero-length file is caught here as -6 before parsing, so an empty file
        // never reaches generateCRL.
        if(!file.exists() || file.length() == 0) {
          SignerUtil.log("COULD NOT FIND LOCAL CRL FILE OR THIS FILE IS EMPTY: " + Settings.localCrlFile, -1);
          return -6;
        }
        X509CRL crl = loadCrlFile(Settings.localCrlFile);
        if (crl == null) {
          SignerUtil.log("COULD NOT GENERATE CRL", -1);
          return -3;
        }
        SignerUtil.log("CRL ISSUER DN : " + crl.getIssuerDN().toString(), 1);
        X509Certificate issuerCert = SignerUtil.loadIssuerCertificate(cert);
        if (issuerCert == null) {
          SignerUtil.log("COULD NOT FIND CA CERTIFICATE FOR THIS CRL", -1);
          return  -4;
        }
        SignerUtil.log("CA SUBJECT DN : " + issuerCert.getSubjectDN().toString(), 1);
        // A failed signature throws here and skips the currency and revocation checks.
        boolean verified = verifySignature(crl, issuerCert);
        SignerUtil.log("CRL VERIFIED : " + verified, 1);        
        boolean crlCurrent = isCrlCurrent(crl);
        if (!crlCurrent) {
          SignerUtil.log("COULD NOT VALIDATE TIME OF THIS CRL", -1);
          return -7;
        }
        int ret = checkRevocation(cert, crl);
        // An entry with reason removeFromCRL does not mean revoked.
        if ((ret != 100) && (ret != CRLReason.removeFromCRL)) {
          SignerUtil.log("CERTIFICATE IS REVOKED WITH REASON : " + CrlReason.reasonName(ret), 0);
          return ret;
        }
        SignerUtil.log("CERTIFICATE IS NOT REVOKED", 1);        
        return 100;
      }
      // A missing extension means there is no URL to download from, reported as -2.
      byte[] crlDPExt = cert.getExtensionValue(X509Extensions.CRLDistributionPoints.getId());
      if (crlDPExt == null) {
        SignerUtil.log("COULD NOT GET CRL DISTRIBUTION POINT", -1);
        return -2;
      }

      // The extension value is DER encoded twice: first an OCTET STRING, then the
      // CRLDistributionPoints structure inside its octets. That is why two streams are read in
      // turn.
      ASN1InputStream oAsnInStream = new ASN1InputStream(new ByteArrayInputStream(crlDPExt));

      DERObject derObjCrlDP = oAsnInStream.readObject();

      DEROctetString dosCrlDP = (DEROctetString) derObjCrlDP;
      byte[] crldpExtOctets = dosCrlDP.getOctets();
      ASN1InputStream oAsnInStream2 = new ASN1InputStream(new ByteArrayInputStream(crldpExtOctets));
      DERObject derObj2 = oAsnInStream2.readObject();

      Vector crlUrls = extractUrls(derObj2);

      // Only the first URL found is used; any other distribution points are ignored.
      String url = (crlUrls == null || crlUrls.isEmpty()) ? null : (String) crlUrls.firstElement();
      if(url == null) {
        SignerUtil.log("COULD NOT GET CRL DISTRIBUTION POINT", -1);
        return -2;
      }
      SignerUtil.log("CRL DISTRIBUTION POINT : " + url, 1);
      // Download failures raise IOException, which maps to -1.
      ByteArrayOutputStream out = UrlDownloader.download(url);
      X509CRL crl = loadCrl(out);
      if (crl == null) {
        SignerUtil.log("COULD NOT GENERATE CRL", -1);
        return -3;
      }
      SignerUtil.log("CRL ISSUER DN : " + crl.getIssuerDN().toString(), 1);
      X509Certificate issuerCert = SignerUtil.loadIssuerCertificate(cert);
      if (issuerCert == null) {
        SignerUtil.log("COULD NOT FIND CA CERTIFICATE FOR THIS CRL", -1);
        return  -4;
      }
      SignerUtil.log("CA SUBJECT DN : " + issuerCert.getSubjectDN().toString(), 1);
      boolean verified = verifySignature(crl, issuerCert); 
      SignerUtil.log("CRL VERIFIED : " + verified, 1);
      boolean crlCurrent = isCrlCurrent(crl);
      // Same order as the local-file branch: the signature is checked first, then the time window,
      // then revocation, so a stale CRL returns -7 without being consulted.
      if (crlCurrent) {
        int ret = checkRevocation(cert, crl);
        if ((ret != 100) && (ret != CRLReason.removeFromCRL)) {
          SignerUtil.log("CERTIFICATE IS REVOKED WITH REASON : " + CrlReason.reasonName(ret), 0);
          return ret;
        }
        SignerUtil.log("CERTIFICATE IS NOT REVOKED", 1);
        return 100;
      }
      SignerUtil.log("COULD NOT VALIDATE TIME OF THIS CRL", -1);
      return -7;
    } catch (NoSuchProviderException e) {
      SignerUtil.log("ERROR VERIFYING CRL : " + e.getMessage(), -1);
      return -5;
    } catch (NoSuchAlgorithmException e) {
      SignerUtil.log("ERROR VERIFYING CRL : " + e.getMessage(), -1);
      return -5;
    } catch (IOException e) {
      SignerUtil.log("ERROR DOWNLOADING CRL : " + e.getMessage(), -1);
      return -1;
    } catch (SignatureException e) {
      SignerUtil.log("ERROR VERIFYING CRL : " + e.getMessage(), -1);
      return -5;
    } catch (DigiDocException e) {
      SignerUtil.log("COULD NOT FIND ISSUER CERTIFICATE : " + e.getMessage(), -1);
      return  -4;
    } catch (CertificateException e) {
      SignerUtil.log("ERROR WHILE GENERATING CRL", -1);
      return -3;
    } catch (InvalidKeyException e) {
      SignerUtil.log("ERROR VERIFYING CRL : " + e.getMessage(), -1);
      return -5;
    } catch (CRLException e) {
      SignerUtil.log("ERROR WHILE GENERATING OR VERIFYING CRL : " + e.getMessage(), -1);
      return -5;
    }
  }
}
