/*
 * Produces CMS/PKCS#7 signatures for files on disk. It either signs a plain file or adds one more
 * signer to an existing signature, then optionally timestamps, zips and checks the result. The two
 * public entry points, signFile and overSignFile, run the same pipeline: derive the destination
 * name, stop when the output exists and overwrite is off, check signed state with isSigned, build
 * a CMSSignedDataGenerator, write the encoding, then zip and verify as configured. Global Settings
 * flags steer every step; Settings.attached chooses whether the content travels inside the
 * signature or sits in a sibling file named without ".p7s". Progress goes to an optional listener
 * and outcomes are tallied in static counters on Signer.
 */
package org.milerex.pkcs7signer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import org.milerex.progress.ProgressListener;
import org.milerex.util.SignerUtil;
import org.milerex.util.ZipWriter;

/**
 * Holds no instance state: every member is static, and configuration and counters are shared
 * through Settings, Signer and Signer.config.
 */
public final class PkcsSigner {
	/**
	 * Returns true when the signature parses as CMS signed data and at least one signer carries a
	 * non-null signature value. A file that fails to parse, a missing content name in detached
	 * mode, or a content name equal to the signature name (ignoring case) all count as unsigned,
	 * so signFile proceeds and overSignFile refuses.
	 */
	private static boolean isSigned(String srcFileName, String srcContentName) {		
		Collection signerInfos = null;
		CMSSignedData signedData = null;
		boolean result = false;
		
		try {						
			srcFileName = SignerUtil.stripQuotes(srcFileName);
			if (Settings.attached) {
				signedData = new CMSSignedData(SignerUtil.readFileBytes(srcFileName));
			} else {
			    if (srcContentName == null) {
			        SignerUtil.logDebug("Missing content file name for PKCS7 detached", -1);
			        return false;
			    }
				// Keeps the content file from being read as its own signature: for an absolute
				// source without ".p7s", such as "/d/a.pdf", the callers derive the content path
				// "/d/a.pdf" unchanged, and the names compare equal.
				if (srcFileName.equalsIgnoreCase(srcContentName)) {
					SignerUtil.logDebug("File not signed", -1);
					return false;
				}
				
				// In detached mode the signed bytes live in a separate file, so they are read into
				// memory and paired with the signature encoding for parsing.
				CMSProcessableByteArray cpb = new CMSProcessableByteArray(SignerUtil.readFileBytes(srcContentName));
				signedData = new CMSSignedData(cpb, SignerUtil.readFileBytes(srcFileName));
				
			}
			
			SignerInformationStore signers = signedData.getSignerInfos();
			signerInfos = signers.getSigners();
			Iterator it = signerInfos.iterator();
			
			while (it.hasNext()) {
				SignerInformation signer = (SignerInformation) it.next();
				
				// A signer with no signature value is skipped, and the first signer that has one
				// settles the result.
				if (signer.getSignature() == null) {
					continue;
				} else {
					result = true;
					break;
				}
			}
			
		} catch (CMSException ex) {
			// A parse failure is read as "not signed" rather than as an error, so plain input
			// files pass this check quietly.
			SignerUtil.log(ex.toString(), 0);
			return false;
		}
	
		return result;		
	}
	
	/**
	 * Returns the bytes that were signed. In attached mode this is the content encapsulated in the
	 * signature; in detached mode it is the raw content file. Returns null when the detached
	 * content name is missing or the CMS parse fails.
	 */
	private static byte[] getSignedContent(String srcFileName, String srcContentName) {
		byte[] content = null;
		CMSSignedData signedData = null;
		
		try {
			srcFileName = SignerUtil.stripQuotes(srcFileName);
			if (Settings.attached) {
				// Attached signatures carry their own content, so only the signature file is read.
				signedData = new CMSSignedData(SignerUtil.readFileBytes(srcFileName));				
				content = (byte[])signedData.getSignedContent().getContent();
			} else {
				if (srcContentName != null) {
					content = SignerUtil.readFileBytes(srcContentName);
				} else {
					SignerUtil.logDebug("Missing content file name for PKCS7 detached", -1);					
				}
			}			
			
		} catch (CMSException ex) {
			SignerUtil.logException(ex);
		}
		
		return content;
	}
	
	
	
	/**
	 * Collects every X.509 certificate embedded in the signature file, so a new signature can
	 * carry the earlier signers' certificates forward. The empty X509CertSelector matches all of
	 * them. Returns null when any of the caught exceptions occurs, including a
	 * NullPointerException.
	 */
	private static X509Certificate[] getSignerCertificates(String srcFileName) {
		X509Certificate[] signerCerts = null;
		LinkedList certList = new LinkedList();
		
		try {
			CMSSignedData signedData = new CMSSignedData(SignerUtil.readFileBytes(srcFileName));
			// Registered here because the "BC" lookup below needs the provider and verifySignature
			// removes it after each check. Adding a provider that is already installed leaves the
			// provider list unchanged.
			Security.addProvider(new BouncyCastleProvider());
			CertStore certStore = signedData.getCertificatesAndCRLs("Collection", "BC");
			Collection certificates = certStore.getCertificates(new X509CertSelector());
			
			Iterator it = certificates.iterator();
			
			while (it.hasNext()) {
				X509Certificate cert = (X509Certificate)(it.next());
				certList.add(cert);
				
			}
			// Sizing the array to the list lets toArray fill it in place; a signature with no
			// certificates yields a zero-length array.
			signerCerts = new X509Certificate[certList.size()];
			signerCerts = (X509Certificate[])certList.toArray(signerCerts);
			
		} catch (NoSuchProviderException ex) {
			SignerUtil.logException(ex);
		} catch (NoSuchAlgorithmException ex) {
			SignerUtil.logException(ex);
		} catch (CertStoreException ex) {
			SignerUtil.logException(ex);	
		} catch (CMSException ex) {
		  	SignerUtil.logException(ex);		  
		} catch (NullPointerException ex) {
		  	SignerUtil.logException(ex);
		}
		
		return signerCerts;
		
	}
	
	/**
	 * Adds one more signer to an existing signature and keeps all current signers. For example,
	 * src "/in/a.pdf.p7s" with no destDirName and outSuffix ".p7s" writes "/in/a.pdf.p7s.p7s", and
	 * in detached mode the content is read from "/in/a.pdf". Input that isSigned reports unsigned
	 * is refused. All checked failures are logged and swallowed, so the caller sees no error.
	 */
	public static void overSignFile(String srcFileName, String destDirName, String outSuffix, 
								SigningCredentials cred, Provider provider, ProgressListener progressListener) {	    
		String destFileName = null;
		File srcFile = null;
		File destFile = null;
		ArrayList signerList = new ArrayList();
		CMSSignedData signedData = null;
		File contentFile = null;
		Collection signerInfos = null;		
		
		try {
			srcFileName = SignerUtil.stripQuotes(srcFileName);
			
			if (srcFileName == null) {
		        SignerUtil.logDebug("Missing src file name", -1);
		        
		        return;
		    }
			
			// Counted before the existence check, so the to-sign count includes missing files
			// while the opened count below does not.
			Signer.setFilesToSign(Signer.getFilesToSign() + 1);
			
			srcFile = new File(srcFileName);
			
			if (!srcFile.exists()) {
				SignerUtil.logDebug("Source file '" + srcFileName + "' does not exist", -1);
		        
		        return;
			}
			
			Signer.setFilesOpened(Signer.getFilesOpened() + 1);
			
			if (progressListener != null) {
				// In SDX post-processing a generic loading status replaces the per-file signing
				// status.
				if (Settings.postProcess && Settings.postProcessName.equalsIgnoreCase("SDX")) {
					progressListener.setStatus("Зареждане на данни");						
				} else {
					progressListener.setStatus("Файл <" + srcFile.getName() + "> - подписване");
				}				
			}
		
			// Without a destination directory the output sits beside the source: "/in/a.pdf" with
			// ".p7s" becomes "/in/a.pdf.p7s". With destDirName "out" it becomes "out", the
			// separator and "a.pdf.p7s".
			if (destDirName == null) {
				destFileName = srcFileName + outSuffix;
			}
			else {			
				destFileName = destDirName + File.separator	+ srcFile.getName() + outSuffix;
			}
		
			destFile = new File(destFileName);
		
			// When overwrite is off, existing output counts as already signed and stops the work
			// before any file is parsed.
			if (!Settings.overwrite && destFile.exists()) {
				Signer.setAlreadySigned(Signer.getAlreadySigned() + 1);
	
			    SignerUtil.logDebug("Overwrite not set and destination file '" + destFileName + "' already exist", 0);
		        
		        return;
			}		 		
		
			byte[] data = null;
			
			if (Settings.attached) {	
				// Passing null is fine here, because isSigned and getSignedContent read the
				// content name only in detached mode.
				if (!isSigned(srcFileName, null)) {
					SignerUtil.logDebug("This file '" + srcFileName + "' is not signed and could not be oversigned", -1);
			        
			        return;
				}
				data = getSignedContent(srcFileName, null);	
				
				// Parsed again to collect the existing SignerInformation objects, which are handed
				// to the generator as they are so the earlier signatures appear in the output.
				signedData = new CMSSignedData(SignerUtil.readFileBytes(srcFileName));				
				
				SignerInformationStore signers = signedData.getSignerInfos();
				signerInfos = signers.getSigners();
				Iterator it = signerInfos.iterator();
				
				while (it.hasNext()) {
					SignerInformation signer = (SignerInformation) it.next();
					signerList.add(signer);	
				}
			} else {
				// String.replace drops every ".p7s" occurrence, not only a trailing one:
				// "/d/x.p7s.dir/a.pdf.p7s" becomes "/d/x.dir/a.pdf".
				contentFile = new File(srcFile.getAbsolutePath().replace(".p7s", ""));
				
				if (!contentFile.exists()) {
					SignerUtil.logDebug("Content file '" + srcFileName + "' does not exist", -1);
			        
			        return;
				}
				
				if (!isSigned(srcFileName, contentFile.getAbsolutePath())) {
					SignerUtil.logDebug("This file '" + srcFileName + "' is not signed", 0);
			        
			        return;
				}
				data = getSignedContent(srcFileName, contentFile.getAbsolutePath());			
				
				// CMSProcessableFile lets the detached signature be parsed against the content on
				// disk; the bytes in data were already read by getSignedContent.
				signedData = new CMSSignedData(new CMSProcessableFile(contentFile), SignerUtil.readFileBytes(srcFileName));				
				
				SignerInformationStore signers = signedData.getSignerInfos();				
				signerInfos = signers.getSigners();
				Iterator it = signerInfos.iterator();
				
				while (it.hasNext()) {
					SignerInformation signer = (SignerInformation) it.next();
					signerList.add(signer);
				}				
			}
			
		
			// retrieve all certificates from the source signature 
			X509Certificate[] signerCerts = getSignerCertificates(srcFileName);		

			// get a certstore which contains the signer certificates and the current signer's certificate 
			ArrayList signerCertList = new ArrayList(Arrays.asList(signerCerts));
			// The new signer's certificate joins the old ones, so the output store lists every
			// signer's certificate.
			signerCertList.add(cred.getCertificate());		
			CertStore certStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(signerCertList));
		
			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
			// The existing signers go into the generator first, and the new signer is added after
			// them.
			SignerInformationStore sigstore = new SignerInformationStore(signerList);
			gen.addSigners(sigstore);
		
			SignerInformation lastSigner = null;
			// Re-read from the same parsed data, so lastSigner is one of the signers just copied.
			signerInfos = signedData.getSignerInfos().getSigners();
			Iterator it = signerInfos.iterator();
	
			// find the first signer without unsigned attributes, or else the last signer
			while (it.hasNext()) {
				// For example, with signers A (timestamped), B (no unsigned attributes) and C, B
				// is chosen; if all three carry unsigned attributes, C is chosen.
				lastSigner = (SignerInformation) it.next();
			
				if (lastSigner.getUnsignedAttributes() == null) {
					break;
				}
			}
	
			// apply new signature
			if (lastSigner != null) {
				// The new signer reuses the chosen signer's digest algorithm and signed
				// attributes. Its unsigned attributes come from a timestamp request over the
				// chosen signer's signature value, and this step runs regardless of Settings.tsa.
				// When the source has no signers, no new signer is added.
				gen.addSigner(cred.getPrivateKey(), cred.getCertificate(), lastSigner.getDigestAlgOID(), lastSigner.getSignedAttributes(), 
							  TimestampClient.createTimestampAttributeTable(lastSigner.getSignature(), Signer.config.getTsaUrl(), Signer.config.getTsaTimeout()));
			}		
			gen.addCertificatesAndCRLs(certStore);		
		
			// Settings.attached decides whether the content is encapsulated, which matches the
			// mode in which the input was read; signing uses the supplied provider by name.
			CMSSignedData sigData = gen.generate(new CMSProcessableByteArray(data), Settings.attached, provider.getName());
			byte[] signedBuf = sigData.getEncoded();
							
			destFileName = SignerUtil.stripQuotes(destFileName);
			
			// The finally block closes the stream even when the write fails; the IOException still
			// reaches the handlers below.
			FileOutputStream out = new FileOutputStream(destFileName);
			try {
				out.write(signedBuf);
			} finally {
				out.close();
			}
		
			// Read back from disk so the ZIP holds exactly the bytes that were written.
			byte[] bSignedFile = SignerUtil.readFileBytes(destFileName);
		
			if (Settings.zip) {
				if (progressListener != null) {
					progressListener.setStatus("Файл <" + srcFile.getName() + "> - архивиране в ZIP");
				}
				String zipBaseFile = new File(destFileName).getAbsolutePath();
				// The ZIP name drops the last occurrence of outSuffix, so "/out/a.pdf.p7s" with
				// ".p7s" gives "/out/a.pdf.zip". The archive holds the signed content under the
				// source file's name and the signature under its own name.
				zipBaseFile = zipBaseFile.substring(0, zipBaseFile.lastIndexOf(outSuffix));
				String zipName = zipBaseFile + ".zip";
			
				
				ZipWriter.writeZip(
					zipName, "Example Corp <c> PKCS7Signer 2007",Settings.overwrite,
					new String[] { new File(srcFileName).getName(),
								   new File(destFileName).getName()},
				   new byte[][] { data, bSignedFile });

				Signer.setArchivedCount(Signer.getArchivedCount() + 1);
			
				SignerUtil.logDebug("ZIP file successfully created: " + zipName, 1);
			}
		
			if (destFileName != null) {
				File signedFile = new File(destFileName);
								
				// Success is judged by the output existing with a nonzero length, not by the
				// result of the generator.
				if (signedFile.exists() && signedFile.length() > 0) {
					Signer.setSignedCount(Signer.getSignedCount() + 1);
					
				    SignerUtil.logDebug("File successfully signed: " + signedFile.getAbsolutePath(), 1);
				}
				if (Settings.verify) {
					if (progressListener != null) {
						progressListener.setStatus("Файл <" + srcFile.getName() + "> - проверка с оригинала");
					}
					boolean bResult = false;
					
					// Attached verification needs only the new signature, because verifySignature
					// ignores the source bytes in that mode; detached mode checks against the
					// content file.
					if (Settings.attached) {
						bResult = verifyFile(srcFileName, destFileName);
					} else {
						File originFile = new File(srcFile.getAbsolutePath().replace(".p7s", ""));
						bResult = verifyFile(originFile.getAbsolutePath(), destFileName);
					}					
				
					if (bResult) {						
						Signer.setVerifiedCount(Signer.getVerifiedCount() + 1);
					} 
					
					SignerUtil.logDebug("Verify files: " + bResult, 1);
				}
			} else {
			    SignerUtil.logDebug("Error signing file", -1);				
			}
			
		} catch (NoSuchProviderException ex) {
			// Every checked failure is only logged, and any counters already incremented keep
			// their values.
			SignerUtil.logException(ex);    		
    	} catch (NoSuchAlgorithmException ex) {
    		SignerUtil.logException(ex);
    	} catch (CertStoreException ex) {
    		SignerUtil.logException(ex);
    	} catch (InvalidAlgorithmParameterException ex) {
    		SignerUtil.logException(ex);
    	} catch (CMSException ex) {
		  	SignerUtil.logException(ex);
	  	} catch (FileNotFoundException ex) {
	  		SignerUtil.logException(ex);
	  	} catch (IOException ex) {
	  		SignerUtil.logException(ex);
	  	}
	}
	
	
	/**
	 * Creates a fresh single-signer SHA-256 signature over the source file, optionally
	 * timestamped, and skips input that isSigned already recognises as a signature. Destination
	 * naming, overwrite handling, ZIP output and verification follow the same steps as
	 * overSignFile.
	 */
	public static void signFile(String srcFileName, String destDirName, String outSuffix, 
		SigningCredentials cred, Provider provider, ProgressListener progressListener) {	    
		String destFileName = null;		
		File srcFile = null;
		File destFile = null;
		File contentFile = null;
		
		try {	
			srcFileName = SignerUtil.stripQuotes(srcFileName);
			
			if (srcFileName == null) {
		        SignerUtil.logDebug("Missing src file name", -1);
		        
		        return;
		    }
			
			Signer.setFilesToSign(Signer.getFilesToSign() + 1);
			
			srcFile = new File(srcFileName);
			
			if (!srcFile.exists()) {
				SignerUtil.logDebug("Source file '" + srcFileName + "' does not exist", -1);
		        
		        return;
			}
			
			Signer.setFilesOpened(Signer.getFilesOpened() + 1);
		
			if (progressListener != null) {
				if (Settings.postProcess && Settings.postProcessName.equalsIgnoreCase("SDX")) {
					progressListener.setStatus("Зареждане на данни");						
				} else {
					progressListener.setStatus("Файл <" + srcFile.getName() + "> - подписване");
				}				
			}
		
			if (destDirName == null) {
				destFileName = srcFileName + outSuffix;
			}
			else {			
				destFileName = destDirName + File.separator	+ srcFile.getName() + outSuffix;
			}
		
		
			// The chain holds only the signer's own certificate, so no intermediate certificates
			// are embedded.
			Certificate[] certChain = {cred.getCertificate()};
		
			destFile = new File(destFileName);
	
			if (!Settings.overwrite && destFile.exists()) {
				Signer.setAlreadySigned(Signer.getAlreadySigned() + 1);
				
			    SignerUtil.logDebug("Overwrite not set and destination file '" + destFileName + "' already exist", 0);
		        
		        return;
			}
	
			if (Settings.attached) {
				if (isSigned(srcFileName, null)) {
					SignerUtil.logDebug("This file'" + srcFileName + "' has already been signed", 0);
			        
			        return;
				}
			} else {
				// For a source without ".p7s", the derived path is the source's own absolute path.
				// When srcFileName is already absolute, isSigned sees equal names and reports the
				// file as unsigned.
				contentFile = new File(srcFile.getAbsolutePath().replace(".p7s", ""));
				
				if (!contentFile.exists()) {
					SignerUtil.logDebug("Content file '" + srcFileName + "' does not exist", -1);
			        
			        return;
				}
				
				if (isSigned(srcFileName, contentFile.getAbsolutePath())) {
					SignerUtil.logDebug("This file'" + srcFileName + "' has already been signed", 0);
			        
			        return;
				}
			}		
		
			// The whole source is read into memory; in detached mode this is the source file
			// itself, not the derived content file.
			byte[] data = SignerUtil.readFileBytes(srcFileName);
		
			// Create a new generator
			CMSSignedDataGenerator cmsGenerator = new CMSSignedDataGenerator();
		
			
			CertStore certStore = CertStore.getInstance("Collection", 
					new CollectionCertStoreParameters(Arrays.asList(certChain)));
					cmsGenerator.addSigner(cred.getPrivateKey(), 
					cred.getCertificate(), 
					CMSSignedDataGenerator.DIGEST_SHA256);
			
			cmsGenerator.addCertificatesAndCRLs(certStore);		
		
			// Settings.attached chooses whether the signature encapsulates data or leaves it
			// outside.
			CMSSignedData sigData = cmsGenerator.generate(new CMSProcessableByteArray(data), Settings.attached, provider.getName());
			
			if (Settings.tsa) {
				// Stamping comes after generation because the timestamp is requested over the
				// finished signature value.
				sigData = stampSignature(sigData, Signer.config.getTsaUrl(), Signer.config.getTsaTimeout());			
			}		
		
			byte[] signedBuf = sigData.getEncoded();
		
			destFileName = SignerUtil.stripQuotes(destFileName);
		
			FileOutputStream out = new FileOutputStream(destFileName);
			try {
				out.write(signedBuf);
			} finally {
				out.close();
			}
		
			byte[] bSignedFile = SignerUtil.readFileBytes(destFileName);
	
			if (Settings.zip) {
				if (progressListener != null) {
					progressListener.setStatus("Файл <" + srcFile.getName() + "> - архивиране в ZIP");
				}
				String zipBaseFile = new File(destFileName).getAbsolutePath();
				zipBaseFile = zipBaseFile.substring(0, zipBaseFile.lastIndexOf(outSuffix));
				String zipName = zipBaseFile + ".zip";
			
				ZipWriter.writeZip(
					zipName, "", Settings.overwrite,
					new String[] { new File(srcFileName).getName(),
								   new File(destFileName).getName()},
				   new byte[][] { data, bSignedFile });

				Signer.setArchivedCount(Signer.getArchivedCount() + 1);				

				SignerUtil.logDebug("ZIP file successfully created: " + zipName, 1);
			}
		
			if (destFileName != null) {
				File signedFile = new File(destFileName);
				
				if (signedFile.exists() && signedFile.length() > 0) {
					Signer.setSignedCount(Signer.getSignedCount() + 1);
					
					SignerUtil.logDebug("File successfully signed: " + signedFile.getAbsolutePath(), 1);
				}
				if (Settings.verify) {
					if (progressListener != null) {
						progressListener.setStatus("Файл <" + srcFile.getName() + "> - проверка с оригинала");
					}
					// The source serves as content in both modes, which matches the bytes that
					// were signed.
					boolean bResult = verifyFile(srcFileName, destFileName);

					
					if (bResult) {
						Signer.setVerifiedCount(Signer.getVerifiedCount() + 1);
					}
					
				    SignerUtil.logDebug("Verify files: " + bResult, 1);
				}
			
			} else {
			    SignerUtil.logDebug("Error signing file", -1);
			}
	
		} catch ( NoSuchProviderException ex) {
			// Unlike overSignFile, each handler here also prints the stack trace; no exception
			// reaches the caller.
			SignerUtil.log(ex.toString(), -1);
			ex.printStackTrace();
    	} catch ( NoSuchAlgorithmException ex) {
    		SignerUtil.log(ex.toString(), -1);
			ex.printStackTrace();	
	  	} catch (FileNotFoundException ex) {
	  		SignerUtil.log(ex.toString(), -1);
			ex.printStackTrace();
	  	} catch (IOException ex) {
	  		SignerUtil.log(ex.toString(), -1);
			ex.printStackTrace();
	  	} catch (CertStoreException ex) {
	  		SignerUtil.log(ex.toString(), -1);
			ex.printStackTrace();
	  	} catch (InvalidAlgorithmParameterException ex) {
	  		SignerUtil.log(ex.toString(), -1);
			ex.printStackTrace();
	  	} catch (CMSException ex) {
	  		SignerUtil.log(ex.toString(), -1);
			ex.printStackTrace();
		}
	}	
	
	/**
	 * Reads both files fully into memory and delegates to verifySignature.
	 */
	private static boolean verifyFile(String srcFileName, String destFileName) {
		return verifySignature(SignerUtil.readFileBytes(srcFileName), SignerUtil.readFileBytes(destFileName));
	}	
	
	
    /**
     * Returns true as soon as any signer verifies against the first embedded certificate matching
     * that signer's identifier; sourceData is used only in detached mode. The Bouncy Castle
     * provider is added on entry and removed in finally, so each call leaves it uninstalled
     * afterwards.
     */
    private static boolean verifySignature(byte[] sourceData, byte[] signedData) {
		boolean bResult = false;
		
		try {
			Security.addProvider(new BouncyCastleProvider());
		
	     	CMSSignedData sd;
	     	CMSProcessableByteArray sourceBuf = new CMSProcessableByteArray(sourceData);
	     	
	     	if (Settings.attached) {
		     	sd = new CMSSignedData(signedData);
	     	} else {
	     		sd = new CMSSignedData(sourceBuf, signedData);
	     	}
	     	
	     	CertStore certStore = sd.getCertificatesAndCRLs("Collection", "BC");
	     	SignerInformationStore signers = sd.getSignerInfos();
	     	Collection c = signers.getSigners();
	     	Iterator it = c.iterator();

		     while (it.hasNext()) {
				SignerInformation signer = (SignerInformation) it.next();
				// The signer's SID acts as a selector, so the store returns only certificates
				// matching that signer.
				Collection certCollection = certStore.getCertificates(signer.getSID());
			
				Iterator certIt = certCollection.iterator();
				X509Certificate cert = (X509Certificate) certIt.next();
			
				// A failed check falls through to the next signer, so one signer that verifies is
				// enough for true.
				if (signer.verify(cert.getPublicKey(), "BC")) {
					SignerUtil.log("Digital Signature Verification Success", 1);
					if(Settings.verbose)
						System.out.println("[DEBUG] Digital Signature Verification Success");
					bResult = true;
					break;
				}
		     }
		     
		 } catch ( NoSuchProviderException ex) {
		     SignerUtil.log(ex.toString(), -1);
		     ex.printStackTrace();
		 } catch ( NoSuchAlgorithmException ex) {
		     SignerUtil.log(ex.toString(), -1);
		     ex.printStackTrace();	
		 } catch (CertStoreException ex) {
			  SignerUtil.log(ex.toString(), -1);
			  ex.printStackTrace();	
		 } catch (CMSException ex) {
		 	  SignerUtil.log(ex.toString(), -1);
		 	  ex.printStackTrace();
		 } finally {
		 	Security.removeProvider("BC");
		 }
		
		return bResult;
    }	
	

    /**
     * Timestamps only the first signer. Its signature value is hashed with SHA-256 and sent to the
     * TSA, and the returned token becomes that signer's unsigned attribute. On a negative status
     * the input is returned unchanged. The signer list is rebuilt from the stamped signer alone,
     * so any further signers are dropped, which fits the single-signer output of signFile.
     */
    private static CMSSignedData stampSignature(CMSSignedData sigData, String tsaURL, int tsaTimeout)
    		throws NoSuchAlgorithmException, IOException {
		
		Collection signers = sigData.getSignerInfos().getSigners();
		SignerInformation signerInfo = (SignerInformation)signers.iterator().next();
		byte[] signature = signerInfo.getSignature();
		MessageDigest messageDigest = null;
		SignedDataEntry result = null;
		
		messageDigest = MessageDigest.getInstance("SHA-256");
		// The TSA receives the digest of the signature bytes, not of the file content, so the
		// token covers the signature itself.
		byte[] digestToSend = messageDigest.digest(signature);
		TaggedStream tspResponse = TimestampClient.requestTimestamp(digestToSend, tsaURL, tsaTimeout);						
	
		// negative status codes mean the timestamp request failed; the unstamped data is kept
		if (tspResponse.getStatus() == -1) {
			result = new SignedDataEntry(-1, sigData);
		} else if (tspResponse.getStatus() == -2) {
			result = new SignedDataEntry(-2, sigData);
		} else if (tspResponse.getStatus() == -3) {
			result = new SignedDataEntry(-3, sigData);
		} else if (tspResponse.getStatus() == -4) {
			result = new SignedDataEntry(-4, sigData);
		} else {
			
			//Parse TSA response
			ASN1InputStream ain = new ASN1InputStream(tspResponse.getBuffer().toByteArray());
			// Any status outside -1 to -4 reaches this branch, where the response buffer is read
			// as a single ASN.1 object and wrapped in a set to form the attribute value.
			DERObject derObject = ain.readObject();
			DERSet derSet = new DERSet(derObject);
			//Create timestamp attribute
			Attribute timestampAttribute = new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, derSet);
			//Create unsigned attributes
			ASN1EncodableVector vector = new ASN1EncodableVector();
			vector.add(timestampAttribute);
			//Create signerInfo object
			SignerInformation signerInformationStamped = SignerInformation.replaceUnsignedAttributes(signerInfo, new AttributeTable(vector));
			// The collection returned by getSigners is cleared and refilled, so the rebuilt store
			// holds only the stamped signer.
			signers.clear();
			signers.add(signerInformationStamped);		    
			//Create new signerInfos object
			SignerInformationStore signerInformationStore = new SignerInformationStore(signers);
			//Create new CMS object
			CMSSignedData signedData = CMSSignedData.replaceSigners(sigData, signerInformationStore);
			
			result = new SignedDataEntry(1, signedData);
		}
		
		// Only status 1, set by the parse branch, swaps in the stamped data; the negative statuses
		// log a message and return sigData as received.
		if (result.getStatus() != 1) {
			SignerUtil.logDebug("Could not connect TSA server : " + Signer.config.getTsaUrl(), 1);
		} else {
			sigData = result.getSignedData();
		}
		
		return sigData;
    }	
	
	
}
