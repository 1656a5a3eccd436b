/*
 * Creates enveloped XAdES signatures over XML files with the Java XML Digital Signature API.
 * signFile parses the source and builds SignedProperties, which hold the signing time, a
 * certificate digest, issuer and serial, an implied policy, the production place and a claimed
 * role. It signs the whole document plus those properties with RSA-SHA256, can add a signature
 * timestamp and OCSP values as unsigned properties, and writes the result to a new file.
 * overSignFile follows the same path, but only when isSigned finds an existing ds:Signature.
 * countSignatures stores a live node list in a static field that signFile reads right after, and
 * the ids and the OCSP cache are also static, so state carries over between calls. signFile
 * reports its outcome through Signer's counters and the log, and catches any Exception instead of
 * throwing it.
 */
package org.milerex.pkcs7signer;

import com.sun.org.apache.xml.internal.security.c14n.Canonicalizer;
import com.sun.org.apache.xml.internal.security.utils.IdResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.milerex.jdigidoc.DigiDocException;
import org.milerex.progress.ProgressListener;
import org.milerex.util.Base64Util;
import org.milerex.util.SignerUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class XadesSigner
{


    /**
     * Configuration read from xml.ini. It supplies the policy text, the production-place fields,
     * the claimed role and the issuer certificate file used for the OCSP check.
     */
    public static IniConfig xmlConfig = new IniConfig("xml.ini");
    private static String xadesNs = "http://uri.etsi.org/01903/v1.3.2#";
    /**
     * These are the default ids. Each signFile call overwrites them with the base name plus the
     * count of signatures already in the document, so they hold the values for the last file
     * processed.
     */
    private static String signatureId = "Sig";
    private static String signedPropsId = "SignedProps";
    private static String unsignedPropsId = "UnsignedProps";
    private static String responderId = "Responder";
    private static String certValuesId = "CertificateValues";
    private static String responderValueId = "ResponderValue";
    private static String sigTimestampId = "SignatureTimeStamp";
    /**
     * Stores the OCSP result from the first signing with addOcsp enabled. Once it is set, every
     * later call reuses it, and nothing in this class clears it.
     */
    private static SigningContext cachedValidation = null;
    /**
     * Live list of ds:Signature elements, filled by countSignatures. signFile's detach loop relies
     * on this list coming from the document that signFile has just parsed.
     */
    private static NodeList signatureNodes;

    public XadesSigner()
    {

    }

 
    /**
     * Signs one XML file and writes the result to srcPath+ext or to dstDir/name+ext. It returns
     * without writing when the path is null, when the source is missing, when the destination
     * exists and overwrite is off, or when the file already has signatures and addSignature is
     * off.
     */
    public static void signFile(String srcPath, String dstDir, String ext, SigningCredentials signCreds, ProgressListener listener)
    {
        FileInputStream fis = null;
        try
        {
            if (srcPath == null)
            {
                SignerUtil.logDebug("Missing src file name", -1);
                return;
            }
            srcPath = SignerUtil.stripQuotes(srcPath);
            // Quotes are stripped before the path is used. The files-to-sign counter goes up even
            // if the file then turns out to be missing, while files-opened goes up only after the
            // existence check.
            Signer.setFilesToSign(Signer.getFilesToSign() + 1);
            File f = new File(srcPath);
            if (!f.exists())
            {
                SignerUtil.logDebug("Source file '" + srcPath + "' does not exist", -1);
                return;
            }
            Signer.setFilesOpened(Signer.getFilesOpened() + 1);
            if (listener != null)
            {
                // For the SDX post-process the listener gets a generic loading status, meaning
                // "loading data", instead of the per-file signing message.
                if ((Settings.postProcess && Settings.postProcessName.equalsIgnoreCase("SDX")))
                {
                    listener.setStatus("Зареждане на данни");
                }
                else
                {
                    listener.setStatus("Файл <" + f.getName() + "> - подписване");
                }
            }
            String dstFile;
            // Example: srcPath 'in/a.xml' and ext '.signed' with a null dstDir give
            // 'in/a.xml.signed'. With dstDir 'out' they give 'out' + File.separator +
            // 'a.xml.signed'.
            if (dstDir == null)
            {
                dstFile = srcPath + ext;
            }
            else 
            {
                dstFile = dstDir + File.separator + f.getName() + ext;
            }
            f = new File(dstFile);
            // The non-short-circuit & evaluates both operands. An existing destination is skipped
            // and counted as already signed unless Settings.overwrite is set.
            if (!Settings.overwrite & f.exists())
            {
                Signer.setAlreadySigned(Signer.getAlreadySigned() + 1);
                SignerUtil.logDebug("Overwrite not set and destination file '" + dstFile + "' already exist", 0);
                return;
            }
            // Namespace awareness is needed so that getElementsByTagNameNS matches ds:Signature
            // and ds:SignatureValue. External general and parameter entities and external DTD
            // loading are switched off before parsing.
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(srcPath);
            // countSignatures also fills signatureNodes, which the detach loop below reads, so it
            // must run on this same doc before that loop.
            int numSignatures = countSignatures(doc);
            // ids get the number of signatures already present as suffix
            signatureId = "Sig" + Integer.toString(numSignatures);
            // Example: a document that already holds two signatures yields Sig2, SignedProps2,
            // UnsignedProps2 and so on, while an unsigned document yields Sig0, SignedProps0 and
            // so on.
            signedPropsId = "SignedProps" + Integer.toString(numSignatures);
            unsignedPropsId = "UnsignedProps" + Integer.toString(numSignatures);
            responderId = "Responder" + Integer.toString(numSignatures);
            certValuesId = "CertificateValues" + Integer.toString(numSignatures);
            responderValueId = "ResponderValue" + Integer.toString(numSignatures);
            sigTimestampId = "SignatureTimeStamp" + Integer.toString(numSignatures);
            XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
            ArrayList refList = new ArrayList();
            // The first reference uses URI '' and so covers the whole document. The
            // enveloped-signature transform removes the new Signature element itself from what is
            // digested.
            refList.add(fac.newReference("", fac.newDigestMethod("http://www.w3.org/2001/04/xmlenc#sha256", null), Collections.singletonList(fac.newTransform("http://www.w3.org/2000/09/xmldsig#enveloped-signature", (TransformParameterSpec)null)), null, null));
            // The second reference points at the SignedProperties element by its Id and carries
            // the XAdES SignedProperties type. This is how the signed attributes built below
            // become covered by the signature value.
            refList.add(fac.newReference("#" + signedPropsId, fac.newDigestMethod("http://www.w3.org/2001/04/xmlenc#sha256", null), null, "http://uri.etsi.org/01903/v1.3.2#SignedProperties", null));
            Node[] detachedSignatures = null;
            // Earlier signatures are absent while the whole-document reference is digested and
            // while the timestamp step looks up the first SignatureValue. They are appended back
            // to the root only after all signing steps.
            if (numSignatures > 0) {
                if(Settings.addSignature)
                {
                    // existing signatures are detached while signing and put back afterwards
                    detachedSignatures = new Node[numSignatures];
                    // The list from getElementsByTagNameNS is live, so removing item(0) moves the
                    // next signature into position 0. removeChild on the root needs each signature
                    // to be a direct child of the root element.
                    for (int i = 0; i < numSignatures; ++i) {
                         Node node = doc.getDocumentElement().removeChild(XadesSigner.signatureNodes.item(0));
                         detachedSignatures[i] = node;
                    }
                }
                else 
                {
                    // When addSignature is off, an input that is already signed is left untouched,
                    // counted as already signed and not written.
                    Signer.setAlreadySigned(Signer.getAlreadySigned() + 1);
                    SignerUtil.logDebug("XML File '" + srcPath + "' already signed", 0);
                    return;
                }
            }
            // SignedInfo is canonicalized with inclusive C14N with comments and signed with
            // RSA-SHA256, so signCreds must hold an RSA private key.
            SignedInfo signedInfo = fac.newSignedInfo(fac.newCanonicalizationMethod("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments", (C14NMethodParameterSpec)null), fac.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), refList);
            KeyInfoFactory kif = fac.getKeyInfoFactory();
            ArrayList x509Content = new ArrayList();
            // The X509Data in KeyInfo carries both the subject name string from getName and the
            // certificate itself.
            x509Content.add(signCreds.getCertificate().getSubjectX500Principal().getName());
            x509Content.add(signCreds.getCertificate());
            KeyInfo keyInfo = kif.newKeyInfo(Collections.singletonList(kif.newX509Data(x509Content)));
            // Because only a parent node is given, sign() appends the ds:Signature as the last
            // child of the root element. The ds prefix is bound to the XML Signature namespace for
            // that output.
            DOMSignContext dsc = new DOMSignContext(signCreds.getPrivateKey(), doc.getDocumentElement());
            dsc.putNamespacePrefix("http://www.w3.org/2000/09/xmldsig#", "ds");
            // QualifyingProperties targets '#'+signatureId, for example '#Sig0'. This matches the
            // Id given to the XMLSignature that is built further down.
            Element eQualifyingProperties = XadesSigner.createXadesElement(doc, "QualifyingProperties", "xades", xadesNs);
            eQualifyingProperties.setAttributeNS(null, "Target", "#" + signatureId);
            eQualifyingProperties.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xades", xadesNs);
            Element eSignedProperties = XadesSigner.createXadesElement(doc, "SignedProperties", "xades", xadesNs);
            Element eSignedSignatureProperties = XadesSigner.createXadesElement(doc, "SignedSignatureProperties", "xades", xadesNs);
            Element eSigningTime = XadesSigner.createXadesElement(doc, "SigningTime", "xades", xadesNs);
            Date currentDate = new Date();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            // SigningTime is the current time formatted in GMT without a zone suffix, and a
            // literal 'Z' is appended to the text.
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            String dateString = formatter.format(currentDate);
            eSigningTime.setTextContent(dateString + "Z");
            Element eSigningCertificate = XadesSigner.createXadesElement(doc, "SigningCertificate", "xades", xadesNs);
            Element eCert = XadesSigner.createXadesElement(doc, "Cert", "xades", xadesNs);
            eSigningCertificate.appendChild(eCert);
            Element eCertDigest = XadesSigner.createXadesElement(doc, "CertDigest", "xades", xadesNs);
            Element eDigestMethod = XadesSigner.createXadesElement(doc, "DigestMethod", "ds", "http://www.w3.org/2000/09/xmldsig#");
            eDigestMethod.setAttribute("Algorithm", "http://www.w3.org/2001/04/xmlenc#sha256");
            Element eDigestValue = XadesSigner.createXadesElement(doc, "DigestValue", "ds", "http://www.w3.org/2000/09/xmldsig#");
            // The certificate digest is SHA-256 over the DER encoding of the signing certificate,
            // placed in ds:DigestValue as Base64.
            byte[] certDigest = MessageDigest.getInstance("SHA-256").digest(signCreds.getCertificate().getEncoded());
            eDigestValue.setTextContent(Base64Util.encode(certDigest, 76));
            eCertDigest.appendChild(eDigestMethod);
            eCertDigest.appendChild(eDigestValue);
            eCert.appendChild(eCertDigest);
            Element eIssuerSerial = XadesSigner.createXadesElement(doc, "IssuerSerial", "xades", xadesNs);
            Element eX509IssuerName = XadesSigner.createXadesElement(doc, "X509IssuerName", "ds", "http://www.w3.org/2000/09/xmldsig#");
            // The issuer name comes from X500Principal.toString. The serial number is the
            // BigInteger written in decimal.
            eX509IssuerName.setTextContent(signCreds.getCertificate().getIssuerX500Principal().toString());
            eIssuerSerial.appendChild(eX509IssuerName);
            Element eX509SerialNumber = XadesSigner.createXadesElement(doc, "X509SerialNumber", "ds", "http://www.w3.org/2000/09/xmldsig#");
            eX509SerialNumber.setTextContent(signCreds.getCertificate().getSerialNumber().toString());
            eIssuerSerial.appendChild(eX509SerialNumber);
            eCert.appendChild(eIssuerSerial);
            Element eSignaturePolicyIdentifier = XadesSigner.createXadesElement(doc, "SignaturePolicyIdentifier", "xades", xadesNs);
            Element eSignaturePolicyImplied = XadesSigner.createXadesElement(doc, "SignaturePolicyImplied", "xades", xadesNs);
            // For each optional config value, a null leaves its element in place but with empty
            // text, so the element is not omitted.
            if (xmlConfig.getPolicy() != null)
            {
                eSignaturePolicyImplied.setTextContent(xmlConfig.getPolicy());
            }
            eSignaturePolicyIdentifier.appendChild(eSignaturePolicyImplied);
            Element eSignatureProductionPlace = XadesSigner.createXadesElement(doc, "SignatureProductionPlace", "xades", xadesNs);
            Element eCity = XadesSigner.createXadesElement(doc, "City", "xades", xadesNs);
            if (xmlConfig.getCity() != null)
            {
                eCity.setTextContent(xmlConfig.getCity());
            }
            Element eStateOrProvince = XadesSigner.createXadesElement(doc, "StateOrProvince", "xades", xadesNs);
            if (xmlConfig.getState() != null)
            {
                eStateOrProvince.setTextContent(xmlConfig.getState());
            }
            Element ePostalCode = XadesSigner.createXadesElement(doc, "PostalCode", "xades", xadesNs);
            // -1 is treated as an unset postal code. Any other value is written as its decimal
            // text, so 1000 becomes '1000'.
            if (xmlConfig.getPostalCode() != -1)
            {
                ePostalCode.setTextContent(Integer.toString(xmlConfig.getPostalCode()));
            }
            Element eCountryName = XadesSigner.createXadesElement(doc, "CountryName", "xades", xadesNs);
            if (xmlConfig.getCountry() != null)
            {
                eCountryName.setTextContent(xmlConfig.getCountry());
            }
            // The children are appended in the order country, state, city, postal code, not in the
            // order they were created.
            eSignatureProductionPlace.appendChild(eCountryName);
            eSignatureProductionPlace.appendChild(eStateOrProvince);
            eSignatureProductionPlace.appendChild(eCity);
            eSignatureProductionPlace.appendChild(ePostalCode);
            Element eSignerRole = XadesSigner.createXadesElement(doc, "SignerRole", "xades", xadesNs);
            Element eClaimedRoles = XadesSigner.createXadesElement(doc, "ClaimedRoles", "xades", xadesNs);
            Element eClaimedRole = XadesSigner.createXadesElement(doc, "ClaimedRole", "xades", xadesNs);
            if (xmlConfig.getRole() != null)
            {
                eClaimedRole.setTextContent(xmlConfig.getRole());
            }
            eClaimedRoles.appendChild(eClaimedRole);
            eSignerRole.appendChild(eClaimedRoles);
            // SignedSignatureProperties gets its children in this order: signing time, signing
            // certificate, policy, production place, signer role.
            eSignedSignatureProperties.appendChild(eSigningTime);
            eSignedSignatureProperties.appendChild(eSigningCertificate);
            eSignedSignatureProperties.appendChild(eSignaturePolicyIdentifier);
            eSignedSignatureProperties.appendChild(eSignatureProductionPlace);
            eSignedSignatureProperties.appendChild(eSignerRole);
            eSignedProperties.appendChild(eSignedSignatureProperties);
            // The Id makes the second reference resolvable. The explicit xmlns:xades attribute
            // puts the namespace declaration on this element as an attribute node, which
            // createElementNS does not add.
            eSignedProperties.setAttributeNS(null, "Id", signedPropsId);
            eSignedProperties.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xades", xadesNs);
            // Registers this element under its Id value with the resolver, so that the
            // '#'+signedPropsId reference can be dereferenced when the signature is computed.
            IdResolver.registerElementById(eSignedProperties, eSignedProperties.getAttributeNodeNS(null, "Id"));
            eQualifyingProperties.appendChild(eSignedProperties);
            // UnsignedProperties is filled in only after sign(). It lies outside both references,
            // so adding the timestamp and OCSP data later does not change the signature value.
            Element eUnsignedProperties = XadesSigner.createXadesElement(doc, "UnsignedProperties", "xades", xadesNs);
            eUnsignedProperties.setAttributeNS(null, "Id", unsignedPropsId);
            Element eUnsignedSignatureProperties = XadesSigner.createXadesElement(doc, "UnsignedSignatureProperties", "xades", xadesNs);
            Element eCompleteCertificateRefs = XadesSigner.createXadesElement(doc, "CompleteCertificateRefs", "xades", xadesNs);
            Element eCertificateValues = null;
            Element eRevocationValues = null;
            if (Settings.addOcsp)
            {
                // the OCSP result is fetched once and reused for later files
                if (XadesSigner.cachedValidation == null)
                {
                     // The issuer certificate is read from the file named in xml.ini, and its
                     // stream is closed in finally even if parsing fails. The OCSP check then runs
                     // for the signing certificate against that issuer.
                     OcspChecker checker = new OcspChecker();
                     fis = new FileInputStream(xmlConfig.getCertIssuerFileName());
                     CertificateFactory cf = CertificateFactory.getInstance("X.509");
                     X509Certificate issuerCert;
                     try
                     {
                         issuerCert = (X509Certificate)cf.generateCertificate(fis);
                     }
                     finally
                     {
                         fis.close();
                     }
                      SigningContext status = checker.checkOcspStatus(signCreds.getCertificate(), issuerCert, null);
                    SignerUtil.logDebug("Signer certificate status : " + status.getCertStatus().getStatusText(), 1);
                    XadesSigner.cachedValidation = status;
                }
                Element eCert2 = XadesSigner.createXadesElement(doc, "Cert", "xades", xadesNs);
                eCert2.setAttributeNS(null, "Id", responderId);
                Element eCertDigest2 = XadesSigner.createXadesElement(doc, "CertDigest", "xades", xadesNs);
                Element eDigestMethod2 = XadesSigner.createXadesElement(doc, "DigestMethod", "xades", xadesNs);
                eDigestMethod2.setAttribute("Algorithm", "http://www.w3.org/2001/04/xmlenc#sha256");
                Element eDigestValue2 = XadesSigner.createXadesElement(doc, "DigestValue", "xades", xadesNs);
                // This is the SHA-256 digest of the DER encoding of the responder certificate held
                // in the cached SigningContext.
                byte[] digest2 = MessageDigest.getInstance("SHA-256").digest(cachedValidation.getCertificate().getEncoded());
                eDigestValue2.setTextContent(Base64Util.encode(digest2, 76));
                eCertDigest2.appendChild(eDigestMethod2);
                eCertDigest2.appendChild(eDigestValue2);
                eCert2.appendChild(eCertDigest2);
                eCompleteCertificateRefs.appendChild(eCert2);
                Element eCompleteRevocationRefs = XadesSigner.createXadesElement(doc, "CompleteRevocationRefs", "xades", xadesNs);
                Element eOCSPRefs = XadesSigner.createXadesElement(doc, "OCSPRefs", "xades", xadesNs);
                Element eOCSPRef = XadesSigner.createXadesElement(doc, "OCSPRef", "xades", xadesNs);
                Element eOCSPIdentifier = XadesSigner.createXadesElement(doc, "OCSPIdentifier", "xades", xadesNs);
                eOCSPIdentifier.setAttribute("URI", responderId);
                Element eResponderID = XadesSigner.createXadesElement(doc, "ResponderID", "xades", xadesNs);
                eResponderID.setTextContent("byName:" + cachedValidation.getCertificate().getSubjectDN());
                Element eProducedAt = XadesSigner.createXadesElement(doc, "ProducedAt", "xades", xadesNs);
                eProducedAt.setTextContent(formatter.format(cachedValidation.getTimestamp()));
                eOCSPIdentifier.appendChild(eResponderID);
                eOCSPIdentifier.appendChild(eProducedAt);
                eOCSPRef.appendChild(eOCSPIdentifier);
                eOCSPRefs.appendChild(eOCSPRef);
                eCompleteRevocationRefs.appendChild(eOCSPRefs);
                Element eDigestAlgAndValue = XadesSigner.createXadesElement(doc, "DigestAlgAndValue", "xades", xadesNs);
                Element eDigestMethod4 = XadesSigner.createXadesElement(doc, "DigestMethod", "xades", xadesNs);
                eDigestMethod4.setAttribute("Algorithm", "http://www.w3.org/2001/04/xmlenc#sha256");
                Element eDigestValue4 = XadesSigner.createXadesElement(doc, "DigestValue", "xades", xadesNs);
                byte[] digestValue4 = MessageDigest.getInstance("SHA-256").digest(cachedValidation.getOcspResponse());
                eDigestValue4.setTextContent(Base64Util.encode(digestValue4, 76));
                eDigestAlgAndValue.appendChild(eDigestMethod4);
                eDigestAlgAndValue.appendChild(eDigestValue4);
                eOCSPRef.appendChild(eDigestAlgAndValue);
                // CertificateValues holds the responder certificate and RevocationValues holds the
                // raw OCSP response bytes, both as Base64. They are attached to the unsigned
                // properties only after the timestamp step.
                eCertificateValues = XadesSigner.createXadesElement(doc, "CertificateValues", "xades", xadesNs);
                eCertificateValues.setAttribute("Id", certValuesId);
                Element eEncapsulatedX509Certificate = XadesSigner.createXadesElement(doc, "EncapsulatedX509Certificate", "xades", xadesNs);
                byte[] responderCert = cachedValidation.getCertificate().getEncoded();
                eEncapsulatedX509Certificate.setTextContent(Base64Util.encode(responderCert, 76));
                eCertificateValues.appendChild(eEncapsulatedX509Certificate);
                eRevocationValues = XadesSigner.createXadesElement(doc, "RevocationValues", "xades", xadesNs);
                eRevocationValues.setAttribute("Id", responderValueId);
                Element eOCSPValues = XadesSigner.createXadesElement(doc, "OCSPValues", "xades", xadesNs);
                eRevocationValues.appendChild(eOCSPValues);
                Element eEncapsulatedOCSPValue = XadesSigner.createXadesElement(doc, "EncapsulatedOCSPValue", "xades", xadesNs);
                byte[] ocspResponse = cachedValidation.getOcspResponse();
                eEncapsulatedOCSPValue.setTextContent(Base64Util.encode(ocspResponse, 76));
                eOCSPValues.appendChild(eEncapsulatedOCSPValue);
            }
            // QualifyingProperties becomes the content of a ds:Object with Id 'QualifyingInfos'+n.
            // When sign() marshals this object into doc, SignedProperties becomes reachable by the
            // second reference.
            DOMStructure qualifyingPropertiesStructure = new DOMStructure(eQualifyingProperties);
            ArrayList objectContent = new ArrayList();
            objectContent.add(qualifyingPropertiesStructure);
            XMLObject object = fac.newXMLObject(objectContent, "QualifyingInfos" + Integer.toString(numSignatures), "xades", null);
            // The signature Id is signatureId and the SignatureValue Id is 'SignValID'+n. For
            // example, a file that had one signature gets Sig1 and SignValID1.
            XMLSignature signature = fac.newXMLSignature(signedInfo, keyInfo, Collections.singletonList(object), signatureId, "SignValID" + Integer.toString(numSignatures));
            // sign() digests both references, signs SignedInfo and inserts the ds:Signature into
            // doc. After this point only unsigned parts change, plus the re-appending of detached
            // signatures.
            signature.sign(dsc);
            if (Settings.tsa)
            {
                Element eSignatureTimeStamp = XadesSigner.createXadesElement(doc, "SignatureTimeStamp", "xades", xadesNs);
                eSignatureTimeStamp.setAttribute("Id", sigTimestampId);
                Element eTsCanonicalizationMethod = XadesSigner.createXadesElement(doc, "CanonicalizationMethod", "ds", "http://www.w3.org/2000/09/xmldsig#");
                eTsCanonicalizationMethod.setAttribute("Algorithm", "http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
                Element eEncapsulatedTimeStamp = XadesSigner.createXadesElement(doc, "EncapsulatedTimeStamp", "xades", xadesNs);
                eEncapsulatedTimeStamp.setAttribute("Encoding", "http://uri.etsi.org/01903/v1.2.2#DER");
                String tsaUrl;
                // A TSA server set in Settings takes precedence over the URL in Signer.config. The
                // timeout always comes from Signer.config.
                if (Settings.tsaServer != null)
                {
                    tsaUrl = Settings.tsaServer;
                }
                else 
                {
                    tsaUrl = Signer.config.getTsaUrl();
                }
                int timeout = Signer.config.getTsaTimeout();
                // Earlier signatures are still detached at this point, so the only ds:Signature in
                // doc is the new one and item(0) is its SignatureValue. This step must therefore
                // run before they are re-appended.
                NodeList sigValNodeList = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "SignatureValue");
                Canonicalizer canonicalizer = Canonicalizer.getInstance("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
                ByteArrayOutputStream c14nOut = new ByteArrayOutputStream();
                // The SignatureValue element is canonicalized with inclusive C14N without comments
                // and hashed with SHA-256. That digest is sent to the TSA, and the returned token
                // bytes become EncapsulatedTimeStamp.
                canonicalizer.canonicalizeSubtree(sigValNodeList.item(0), c14nOut);
                byte[] data = c14nOut.toByteArray();
                byte[] signatureValueDigest = MessageDigest.getInstance("SHA-256").digest(data);
                byte[] timestampToken = TimestampClient.requestTimestamp(signatureValueDigest, tsaUrl, timeout).getBuffer().toByteArray();
                eEncapsulatedTimeStamp.setTextContent(Base64Util.encode(timestampToken, 76));
                eSignatureTimeStamp.appendChild(eTsCanonicalizationMethod);
                eSignatureTimeStamp.appendChild(eEncapsulatedTimeStamp);
                eUnsignedSignatureProperties.appendChild(eSignatureTimeStamp);
            }
            // eCertificateValues and eRevocationValues are built only when addOcsp is set, and
            // this repeated check keeps null elements from being appended.
            if (Settings.addOcsp)
            {
                eUnsignedSignatureProperties.appendChild(eCertificateValues);
                eUnsignedSignatureProperties.appendChild(eRevocationValues);
            }
            eUnsignedProperties.appendChild(eUnsignedSignatureProperties);
            eQualifyingProperties.appendChild(eUnsignedProperties);
            // Earlier signatures go back after the new ds:Signature, keeping their original
            // document order, because appendChild always adds at the end of the root.
            if (numSignatures > 0) {
                for (Node node : detachedSignatures) {
                    doc.getDocumentElement().appendChild(node);
                }
            }
            // The whole DOM is serialized by an identity Transformer to the destination path. The
            // stream is closed even if the transform throws.
            String finalDstFileName = SignerUtil.stripQuotes(dstFile);
            OutputStream os = new FileOutputStream(finalDstFileName);
            TransformerFactory transformerfactory = TransformerFactory.newInstance();
            Transformer transformer = transformerfactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(os);
            try
            {
                transformer.transform(source, result);
            }
            finally
            {
                os.close();
            }
            if (finalDstFileName != null)
            {
                f = new File(finalDstFileName);
                // A file is counted as signed only when the written file exists and is non-empty.
                // Both operands are evaluated.
                if (f.exists() & f.length() > 0L)
                {
                    Signer.setSignedCount(Signer.getSignedCount() + 1);
                    SignerUtil.logDebug("File successfully signed: " + f.getAbsolutePath(), 1);
                }
            }
            else
            {
                SignerUtil.logDebug("Error signing file", -1);
            }
            return;
            
        }
        catch (NoSuchAlgorithmException ex)
        {
            SignerUtil.logException(ex);
            return;
        }
        catch (FileNotFoundException ex)
        {
            SignerUtil.logException(ex);
            return;
        }
        catch (IOException ex)
        {
            SignerUtil.logException(ex);
            return;
        }
        catch (InvalidAlgorithmParameterException ex)
        {
            SignerUtil.logException(ex);
            return;
        }
        catch (XMLSignatureException ex)
        {
            SignerUtil.logException(ex);
            return;
        }
        catch (MarshalException ex)
        {
            SignerUtil.logException(ex);
            return;
        }
        catch (CertificateEncodingException ex)
        {
            SignerUtil.logException(ex);
            return;
        }
        catch (TransformerException ex)
        {
            SignerUtil.logException(ex);
            return;
        }
        catch (ParserConfigurationException ex)
        {
            SignerUtil.logException(ex);
            return;
        }
        catch (CertificateException ex)
        {
            SignerUtil.logException(ex);
            return;
        }
        catch (SAXException ex)
        {
            SignerUtil.logException(ex);
            return;
        }
        catch (DigiDocException ex)
        {
            SignerUtil.logException(ex);
            return;
        }
        catch (Exception ex)
        {
            // This catch-all also takes runtime exceptions, so no Exception leaves signFile.
            // Counters already raised earlier in the call stay raised.
            SignerUtil.logException(ex);
            return;
        }
        
        
    }
    
    /**
     * Re-signs only files in which isSigned finds at least one ds:Signature. signFile still needs
     * Settings.addSignature; without it the file is counted as already signed and nothing is
     * written.
     */
    public static void overSignFile(String srcPath, String dstPath, String ext, SigningCredentials signCreds, ProgressListener listener)
    {
        if (isSigned(srcPath)) 
        {
            signFile(srcPath, dstPath, ext, signCreds, listener);
        }
        else 
        {
            SignerUtil.logDebug("This file '" + srcPath + "' is not signed and could not be oversigned", -1);
        }

    }
    
    /**
     * Builds a namespaced element with the qualified name prefix:local, or just local when prefix
     * is null. For example, ('SigningTime', 'xades', ns) gives xades:SigningTime.
     */
    private static Element createXadesElement(Document d, String local, String prefix, String ns)
    {
        return d.createElementNS(ns, prefix == null ? local : prefix + ":" + local);
    }
    
    /**
     * Parses the file with the same parser settings as signFile and reports whether it contains
     * any ds:Signature. A null path, a missing file, or an IO, parser-configuration or parse
     * failure yields false.
     */
    private static boolean isSigned(String filePath)
    {
    	boolean isSigned = false;  
        Document doc;
        try
        {
            if (filePath == null)
            {
                SignerUtil.logDebug("Missing src file name", -1);
                return false;
            }
            File f = new File(filePath);
            if (!f.exists())
            {
                SignerUtil.logDebug("Source file '" + filePath + "' does not exist", -1);
                return false;
            }
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            doc = db.parse(filePath);
            // This call also replaces the static signatureNodes. signFile rebuilds it from its own
            // parse before relying on it.
            int signatureCount = countSignatures(doc);
            if (signatureCount > 0 ) {
                isSigned = true; 
            }
        }
         
        catch (IOException ex)
        {
        	 SignerUtil.logException(ex);
        }
        catch (ParserConfigurationException ex)
        {
        	SignerUtil.logException(ex);
        }
        catch (SAXException ex)
        {
        	SignerUtil.logException(ex);
        }
       return isSigned;
    }
    
    /**
     * Counts ds:Signature elements anywhere in the document, not only under the root, and keeps
     * the live list in signatureNodes. If the lookup throws, it logs the exception and returns 0.
     */
    private static int countSignatures(Document doc)
    {
        int signatureCount = 0;
        try
        {
            XadesSigner.signatureNodes = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
            signatureCount = XadesSigner.signatureNodes.getLength();
        }
        catch (Exception e)
        {
            SignerUtil.logException(e);
        }
        return signatureCount;
    }


}
