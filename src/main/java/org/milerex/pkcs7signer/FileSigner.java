/*
 * Builds DigiDoc XML containers for files on disk and signs them. It writes the signed container,
 * an optional ZIP and an optional verification pass, and tallies each outcome in static counters
 * on Signer. signFile makes one container per source file. signFiles puts every listed file into
 * one container under a single signature. overSignFile adds a signature to a container that
 * already holds at least one. Each path runs in the same order: check the source and target, build
 * the signature, sign its bytes with SHA1withRSA using the caller's private key, finalize it, run
 * the optional OCSP step, write, zip, then re-read and verify, all steered by static Settings
 * flags.
 */
package org.milerex.pkcs7signer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.TreeMap;

import org.milerex.progress.ProgressListener;
import org.milerex.jdigidoc.DataFile;
import org.milerex.jdigidoc.DigiDocException;
import org.milerex.jdigidoc.ErrorCodeErrorMessage;
import org.milerex.jdigidoc.KeyInfo;
import org.milerex.jdigidoc.Params;
import org.milerex.jdigidoc.Reference;
import org.milerex.jdigidoc.Signature;
import org.milerex.jdigidoc.SignatureProductionPlace;
import org.milerex.jdigidoc.SignedDoc;
import org.milerex.jdigidoc.SignedInfo;
import org.milerex.jdigidoc.SignedProperties;
import org.milerex.jdigidoc.factory.DigiDocFactory;
import org.milerex.jdigidoc.factory.SAXDigiDocFactory;
import org.milerex.util.CertificateUtil;
import org.milerex.util.SignerUtil;
import org.milerex.util.ZipWriter;

public final class FileSigner {

	/**
	 * Loaded once at class initialization from digidoc.ini and shared by every call; it is used
	 * only to obtain the factory that re-reads a written container for verification.
	 */
	private static Params params = new Params("digidoc.ini");

	//signs one File
	public static void signFile(String pSourceDocPath, String pTargetPath, String pTargetFile,
	        String pExtdoc, SigningCredentials pCredentials, ProgressListener pListener) {

		// Quotes are stripped before any check, so the existence test and the target name work on
		// the bare path.
		String svDocPath = SignerUtil.stripQuotes(pSourceDocPath);
		try {

			// The same MIME type is declared for every source file, whatever its real content.
			String mime = "text/text";

			SignedDoc newSigDoc = new SignedDoc("DIGIDOC-XML","1.1");


			//Check if source Doc Exist
			if (svDocPath == null) {
				SignerUtil.logDebug("Missing src file name",-1);
				return;
			}

			// Counted as a file to sign once a name is present, so a missing source raises this
			// count but not the opened count below.
			Signer.setFilesToSign(Signer.getFilesToSign() + 1);

			File sigPrepare = new File(svDocPath);
			if (!sigPrepare.exists()) {
				SignerUtil.logDebug("Source file '" + svDocPath + "' does not exist",-1);
				return;
			}

			Signer.setFilesOpened(Signer.getFilesOpened() + 1);

			//Write to UI
			if (pListener != null)
			{
				// When post-processing is set to the name SDX (case ignored), a generic loading
				// message replaces the per-file one.
				if(Settings.postProcess && Settings.postProcessName.equalsIgnoreCase("SDX")){
    				pListener.setStatus("Зареждане на данни");
        		} else {
        			pListener.setStatus("Файл <" + sigPrepare.getName() + "> - подписване");
        		}
			}

			//Target DigiDoc path
			String v3DDoc = null;
			// A given pTargetFile wins over pTargetPath; otherwise the name is the source plus
			// _att or _det plus pExtdoc. For example, a.pdf with pExtdoc .ddoc in attached mode
			// gives a.pdf_att.ddoc, or out/a.pdf_att.ddoc when pTargetPath is out.
			if (pTargetPath == null && pTargetFile == null) {
				if (Settings.attached) {
					v3DDoc = svDocPath + "_att" + pExtdoc;
				} else {
					v3DDoc = svDocPath + "_det" + pExtdoc;
				}
			} else if (pTargetFile != null) {
				v3DDoc = pTargetFile;
			} else if (pTargetPath != null) {
				if (Settings.attached) {
					v3DDoc = pTargetPath + File.separator + sigPrepare.getName() + "_att" + pExtdoc;
				} else {
					v3DDoc = pTargetPath + File.separator + sigPrepare.getName() + "_det" + pExtdoc;
				}
			}

			// With overwrite off, an existing target ends the call before any signing work and is
			// counted as already signed.
			File v3DDocFile = new File(v3DDoc);

			// Check if 3DDoc already exist and overrite if it is enabled
			if(!Settings.overwrite && v3DDocFile.exists()) {
				Signer.setAlreadySigned(Signer.getAlreadySigned() + 1);
				SignerUtil.logDebug("Overwrite not set and destination file '" +
				        v3DDoc + "' already exist",0);
				return;
			}

			if (Settings.attached) {
				// The mode string is chosen by Settings.attached and passed verbatim,
				// EMBEDDED_BASE64 or DETATCHED.
				newSigDoc.a(new File(svDocPath), mime, "EMBEDDED_BASE64");
			} else {
				newSigDoc.a(new File(svDocPath), mime, "DETATCHED");
			}

			SignerUtil.log("Prepare signature", 1);
			String role[] = { "Author" };
			// Production place fields are parsed from the signer certificate's subject DN, and the
			// role is fixed to Author.
			String sSubjectDN = pCredentials.getCertificate().getSubjectDN().toString();
			String city = CertificateUtil.getCity(sSubjectDN);
			String stateOrProvince = CertificateUtil.getStateOrProvince(sSubjectDN);
			String postalCode = CertificateUtil.getPostalCode(sSubjectDN);
			String countryName = CertificateUtil.getCountryName(sSubjectDN);

			SignatureProductionPlace spp =
				new SignatureProductionPlace(city, stateOrProvince,
				        postalCode, countryName);

			//create signature
			Signature sig = newSigDoc.a(pCredentials.getCertificate(), role, spp);

			// The bytes from sig.c().e() are what the private key signs, and the resulting value
			// goes back through sig.b below, so these two calls bracket the signing.
			byte[] digest = sig.c().e();

			//Get Signature
			java.security.Signature sign1 = java.security.Signature.getInstance("SHA1withRSA");

			//INIT
			sign1.initSign(pCredentials.getPrivateKey());

			//update digest
			sign1.update(digest);

			SignerUtil.log("Digest Source: " + SignedDoc.c(digest), 1);

			// digital signature for the digest
			byte[] signatureValue = sign1.sign();

			SignerUtil.log("Signature: " + SignedDoc.c(signatureValue), 1);

			//FINALIZE SIGNATURE
			SignerUtil.log("Finalize signature", 1);
			sig.b(signatureValue);


			//Get OCSP response
			if (Settings.addOcsp) {

				SignerUtil.log("Get OCSP confirmation", 1);

				if (pListener != null) {
					pListener.setStatus("Добавяне на OCSP отговор към подписания файл");
				}

				// Runs only when Settings.addOcsp is set and only after sig.b has received the
				// signature value.
				sig.h();
				SignerUtil.log("OCSP Confirmation OK!", 1);
			}

			// The target is checked again, now with quotes removed from its path, just before the
			// container is written.
			File newDDocFile = new File(SignerUtil.stripQuotes(v3DDoc));

			// Check if 3DDoc already exist and overrite if it is enabled
			if(!Settings.overwrite && newDDocFile.exists()){
				Signer.setAlreadySigned(Signer.getAlreadySigned() + 1);
				SignerUtil.logDebug("Overwrite not set and destination file '" +v3DDoc + "' already exist",0);
				return;
			}

			SignerUtil.log("Writing in file: " + v3DDoc, 1);
			//Write
			newSigDoc.a(newDDocFile);

			// The written container is read back here for the ZIP, even when zipping is off.
			byte[] edocBytes = SignerUtil.readFileBytes(v3DDoc);

    		if(Settings.zip){

    			if (pListener != null) {
    			    pListener.setStatus("Файл <" + sigPrepare.getName() + "> - архивиране в ZIP");
    			}

    			String newEdocFile = new File(v3DDoc).getAbsolutePath();
    			// Cuts at the last occurrence of pExtdoc, so /x/a.pdf_att.ddoc becomes
    			// /x/a.pdf_att.zip. The target name must contain pExtdoc, because lastIndexOf
    			// returns -1 otherwise and substring then throws.
    			newEdocFile = newEdocFile.substring(0,newEdocFile.lastIndexOf(pExtdoc)) + ".zip";
    			byte[] sourceDocBytes = SignerUtil.readFileBytes(svDocPath);
    			// The archive holds the source and the container under their plain names and
    			// honours Settings.overwrite.
    			ZipWriter.writeZip(newEdocFile,"Example Corp <c> PKCS7Signer 2007",Settings.overwrite,
    		            new String[]{new File(svDocPath).getName(),new File(v3DDoc).getName()},
    		            new byte[][]{sourceDocBytes,edocBytes});
    			Signer.setArchivedCount(Signer.getArchivedCount() + 1);
    			SignerUtil.logDebug("ZIP file successfully created: " + newEdocFile,1);
    		}

			//Write successfully?
			if (v3DDoc != null) {
				 File file = new File(v3DDoc);
				 // A file that exists with non-zero length counts as signed; its content is not
				 // checked here.
				 if (file.exists() && file.length() > 0){
					 Signer.setSignedCount(Signer.getSignedCount() + 1);
					 SignerUtil.logDebug("File successfully signed: " + file.getAbsolutePath(),1);
				 }

			// With verification off the call ends here; otherwise the container is parsed again
			// from disk through the configured factory.
			if (!Settings.verify)
			    return;

			else {
				//Verify DigiDoc

				if (pListener != null) {
    			    pListener.setStatus("Файл <" + v3DDoc + "> - проверка");
    			}

				DigiDocFactory digFac;

				digFac = params.m();
				SignedDoc sig2 = digFac.a(v3DDoc);

				boolean verifyTest = verifySignedDoc(sig2);

				// A failed check returns before the final log line, so that line only ever logs
				// success.
				if(!verifyTest) {
					SignerUtil.logDebug("Verify files: " + verifyTest,-1);
					return;
				} else {
					Signer.setVerifiedCount(Signer.getVerifiedCount() + 1);
				}
				SignerUtil.logDebug("Verify files: " + verifyTest,1);
			}
		} else {
			SignerUtil.logDebug("Error signing file",-1);
		}
	    } catch (NoSuchAlgorithmException ex) {
		    // Only these four checked exceptions are caught and logged; unchecked ones reach the
		    // caller.
		    SignerUtil.logException(ex);
		} catch (DigiDocException ex) {
		    SignerUtil.logException(ex);
		} catch (InvalidKeyException ex) {
		    SignerUtil.logException(ex);
		} catch (SignatureException ex) {
		    SignerUtil.logException(ex);
		}

	}

	//signs multiple Files
	public static void signFiles(LinkedList pSourceDocPaths, String pTargetPath,
            String pTargetFile, String pExtdoc, SigningCredentials pCredentials, ProgressListener pListener) {

		try {

			String mime = "text/text";

			// One container collects every listed file, so all of them share the single signature
			// made after the loop.
			SignedDoc newSigDoc = new SignedDoc("DIGIDOC-XML","1.1");



			ListIterator iter = pSourceDocPaths.listIterator();

			while(iter.hasNext()){

				//Check if source Doc Exist
				String svDocPath = SignerUtil.stripQuotes((String) iter.next());
				// Every entry is counted to sign before the null check. Unlike signFile, a null or
				// missing entry skips to the next one instead of ending the call.
				Signer.setFilesToSign(Signer.getFilesToSign() + 1);

				if (svDocPath == null) {
					SignerUtil.logDebug("Missing src file name",-1);
					continue;
				}

				File sigPrepare = new File(svDocPath);

				if (!sigPrepare.exists()) {
					SignerUtil.logDebug("Source file '" + svDocPath + "' does not exist",1);
					continue;
				}

				Signer.setFilesOpened(Signer.getFilesOpened() + 1);

				//Write to UI
				if (pListener != null)
				{
					if(Settings.postProcess && Settings.postProcessName.equalsIgnoreCase("SDX")){
						pListener.setStatus("Зареждане на данни");
            		} else {
            			pListener.setStatus("Файл <" + sigPrepare.getName() + "> - подписване");
            		}
				}

				//Add data file to DigiDoc
				if (Settings.attached) {
					newSigDoc.a(new File(svDocPath), mime, "EMBEDDED_BASE64");
				} else {
					newSigDoc.a(new File(svDocPath), mime, "DETATCHED");
				}

			}
			//Reset the iterator to start
			iter = pSourceDocPaths.listIterator();

			String role[] = { "Author" };
			String sSubjectDN = pCredentials.getCertificate().getSubjectDN().toString();
			String city = CertificateUtil.getCity(sSubjectDN);
			String stateOrProvince = CertificateUtil.getStateOrProvince(sSubjectDN);
			String postalCode = CertificateUtil.getPostalCode(sSubjectDN);
			String countryName = CertificateUtil.getCountryName(sSubjectDN);

			SignatureProductionPlace spp =
				new SignatureProductionPlace(city, stateOrProvince,
				        postalCode, countryName);

			//create signature
			Signature sig = newSigDoc.a(pCredentials.getCertificate(), role, spp);

			// This is the same sequence as signFile: the bytes from sig.c().e() are signed with
			// SHA1withRSA and returned through sig.b.
			byte[] digest = sig.c().e();

			//Get Signature
			java.security.Signature sign1 = java.security.Signature.getInstance("SHA1withRSA");

			//INIT
			sign1.initSign(pCredentials.getPrivateKey());

			//update digest
			sign1.update(digest);

			SignerUtil.log("Digest Source: " + SignedDoc.c(digest), 1);

			// digital signature for the digest
			byte[] signatureValue = sign1.sign();

			SignerUtil.log("Signature: " + SignedDoc.c(signatureValue), 1);

			//FINALIZE SIGNATURE
			SignerUtil.log("Finalize signature", 1);
			sig.b(signatureValue);


			//Get OCSP response
			if (Settings.addOcsp) {

				SignerUtil.log("Get OCSP confirmation", 1);

				if (pListener != null) {
					pListener.setStatus("Добавяне на OCSP отговор към подписания файл");
				}

				sig.h();
				SignerUtil.log("OCSP Confirmation OK!", 1);
			}

			//Target DigiDoc path
			String v3DDoc = null;
			// The container is named after the first list entry. With [a.pdf, b.pdf] in detached
			// mode it becomes a.pdf_det plus pExtdoc. The list must be non-empty unless
			// pTargetFile is given, since getFirst needs an element.
			if (pTargetPath == null && pTargetFile == null) {
				if (Settings.attached) {
					v3DDoc = (String)pSourceDocPaths.getFirst() + "_att" + pExtdoc;
				} else {
					v3DDoc = (String)pSourceDocPaths.getFirst() + "_det" + pExtdoc;
				}
			} else if (pTargetFile != null) {
				v3DDoc = pTargetFile;
			} else if (pTargetPath != null) {
				if (Settings.attached) {
					v3DDoc = pTargetPath + File.separator + new File(SignerUtil.stripQuotes((String)pSourceDocPaths.getFirst())).getName() + "_att" + pExtdoc;
				} else {
					v3DDoc = pTargetPath + File.separator + new File(SignerUtil.stripQuotes((String)pSourceDocPaths.getFirst())).getName() + "_det" + pExtdoc;
				}
			}

			// Unlike signFile, the overwrite check comes only after the signature has been made,
			// and an existing target still ends the call without writing.
			File newDDocFile = new File(SignerUtil.stripQuotes(v3DDoc));
			
			// Check if 3DDoc already exist and overrite if it is enabled
			if(!Settings.overwrite && newDDocFile.exists()){
				Signer.setAlreadySigned(Signer.getAlreadySigned() + 1);
				SignerUtil.logDebug("Overwrite not set and destination file '" +
				        v3DDoc + "' already exist",0);
				return;
			}			

			SignerUtil.log("Writing in file: " + v3DDoc, 1);
			//Write
			newSigDoc.a(newDDocFile);

			if(Settings.zip){

				// Contents are keyed by bare file name, so two sources sharing a name both get the
				// bytes read last.
				TreeMap fileContentsByName = new TreeMap();

    			if (pListener != null) {
    			    pListener.setStatus("Архивиране в ZIP");
    			}

    			//start with Source Docs
    			while(iter.hasNext()){

    				String svDocPath = (String) iter.next();
    				svDocPath = SignerUtil.stripQuotes(svDocPath);

    				byte[] sourceDocBytes = SignerUtil.readFileBytes(svDocPath);

    				fileContentsByName.put(new File(svDocPath).getName(),sourceDocBytes);

    				// The archived count rises once per source file here, whereas signFile adds
    				// one per archive.
    				Signer.setArchivedCount(Signer.getArchivedCount() + 1);

    			}
    			//add DigiDoc File
    			byte[] edocBytes = SignerUtil.readFileBytes(v3DDoc);
    			fileContentsByName.put(newDDocFile.getName(),edocBytes);
    			// The container name is appended to the caller's list, which grows by one after
    			// this call. The loop below lays out entries in list order, with the container
    			// last.
    			pSourceDocPaths.add(newDDocFile.getName());

    			String newEdocFile = newDDocFile.getAbsolutePath();
    			newEdocFile = newEdocFile.substring(0,newEdocFile.lastIndexOf(pExtdoc)) + ".zip";

    			String fileNames[] = new String[pSourceDocPaths.size()];
    			byte fileContents[][] = new byte[pSourceDocPaths.size()][];

    			for(int a=0; a<pSourceDocPaths.size(); a++){
    				// Each stripped name is looked up in the map to pair it with its bytes.
    				fileNames[a] = new File(SignerUtil.stripQuotes((String)pSourceDocPaths.get(a))).getName();
    				fileContents[a] = (byte[])fileContentsByName.get(fileNames[a]);
    			}

    			ZipWriter.writeZip(newEdocFile,"Example Corp <c> PKCS7Signer 2007",Settings.overwrite,fileNames,fileContents);
    			SignerUtil.logDebug("ZIP file successfully created: " + newEdocFile,1);

    		}

			//Write successfully?
			if (v3DDoc != null) {
				 // newDDocFile is the quote-stripped target, the same file the ZIP name was
				 // derived from.
				 File file = newDDocFile;
				 if (file.exists() && file.length() > 0){
					 // The signed count is set rather than incremented; it becomes the current
					 // opened count.
					 Signer.setSignedCount(Signer.getFilesOpened());
					 SignerUtil.logDebug("Files successfully signed: " + file.getAbsolutePath(),1);
				 }
				 if (!Settings.verify)
				     return;

				 //Verify DigiDoc
				 if (pListener != null) {
					 pListener.setStatus("Файл <" + v3DDoc + "> - проверка");
				 }

				 DigiDocFactory digFac;

				 digFac = params.m();

				 SignedDoc sig2 = digFac.a(v3DDoc);

				 boolean verifyTest = verifySignedDoc(sig2);

				 if(verifyTest) {
					 Signer.setVerifiedCount(Signer.getVerifiedCount() + 1);
					 SignerUtil.logDebug("Verify files: " + verifyTest,1);
				 } else {
					 SignerUtil.logDebug("Verify files: " + verifyTest,-1);
				 }
			} else {
				SignerUtil.logDebug("Error signing file",-1);
			}

		} catch (NoSuchAlgorithmException ex) {
			SignerUtil.logException(ex);
		} catch (DigiDocException ex) {
			SignerUtil.logException(ex);
		} catch (InvalidKeyException ex) {
			SignerUtil.logException(ex);
		} catch (SignatureException ex) {
			SignerUtil.logException(ex);
		}

	}

	public static void overSignFile(String pSourceDocPath,
            String pTargetPath, String pTargetFile, String pExtdoc,
            SigningCredentials pCredentials, ProgressListener pListener) {
		
		try {

			//Check if source Doc Exist
			if (pSourceDocPath == null) {
				SignerUtil.logDebug("Missing src file name",-1);
				return;
			}

			// Unlike signFile, the null check runs on the raw argument before quotes are stripped.
			Signer.setFilesToSign(Signer.getFilesToSign() + 1);

			String svDocPath = SignerUtil.stripQuotes(pSourceDocPath);

			File sigPrepare = new File(svDocPath);
			if (!sigPrepare.exists()) {
				SignerUtil.logDebug("Source file '" + svDocPath + "' does not exist",-1);
				return;
			}

			Signer.setFilesOpened(Signer.getFilesOpened() + 1);

			//Write to UI
			if (pListener != null)
			{
				if(Settings.postProcess && Settings.postProcessName.equalsIgnoreCase("SDX")){
    				pListener.setStatus("Зареждане на данни");
        		} else {
        			pListener.setStatus("Файл <" + sigPrepare.getName() + "> - подписване");
        		}
			}

			//Target DigiDoc path
			String v3DDoc = null;
			if (pTargetPath == null && pTargetFile == null) {
				if (Settings.attached) {
					v3DDoc = svDocPath + "_att" + pExtdoc;
				} else {
					v3DDoc = svDocPath + "_det" + pExtdoc;
				}
			} else if (pTargetFile != null) {
				v3DDoc = pTargetFile;
			} else if (pTargetPath != null) {
				if (Settings.attached) {
					v3DDoc = pTargetPath + File.separator + sigPrepare.getName() + "_att" + pExtdoc;
				} else {
					v3DDoc = pTargetPath + File.separator + sigPrepare.getName() + "_det" + pExtdoc;
				}
			}

			// The overwrite check happens before the source is parsed, so an existing target costs
			// no parsing or signing.
			File v3DDocFile = new File(SignerUtil.stripQuotes(v3DDoc));

			// Check if 3DDoc already exist and overrite if it is enabled
			if(!Settings.overwrite && v3DDocFile.exists()){
				Signer.setAlreadySigned(Signer.getAlreadySigned() + 1);
				SignerUtil.logDebug("Overwrite not set and destination file '" +
				        v3DDoc + "' already exist",0);
				return;
			}				
			
			// A source is oversignable only when countSignatures reports at least one signature. A
			// result of -1 (missing file or null parse) or 0 (parse failure) leaves this false.
			boolean oversigned = false;
			String digidoc = svDocPath;
			if (digidoc == null) {
				SignerUtil.logDebug("Missing src file name",-1);
				oversigned = false;
			} else {
				File sigFile = new File(digidoc);
				if (!sigFile.exists()) {
					SignerUtil.logDebug("Source file '" + digidoc + "' does not exist",-1);
					oversigned = false;
				} else if (countSignatures(digidoc) > 0){
					oversigned = true;
				} else {
					oversigned = false;
				}
			}

			if(oversigned) {

				SAXDigiDocFactory fact = new SAXDigiDocFactory();

				// The source is parsed as a container, and the new signature is built against that
				// parsed document, which is then written to the target.
				SignedDoc origSD = fact.a(new FileInputStream(svDocPath));

				if (Settings.attached) {

					//create signature
					Signature sigD = origSD.b(pCredentials.getCertificate(), null, null);

					byte[] digest = sigD.c().e();

					//Get Signature
					java.security.Signature sign1 = java.security.Signature.getInstance("SHA1withRSA");

					//INIT
					sign1.initSign(pCredentials.getPrivateKey());

					//update digest
					sign1.update(digest);

					SignerUtil.log("Digest Source: " + SignedDoc.c(digest), 1);

					// digital signature for the digest
					byte[] signatureValue = sign1.sign();

					SignerUtil.log("Signature: " + SignedDoc.c(signatureValue), 1);

					//FINALIZE SIGNATURE
					SignerUtil.log("Finalize signature", 1);
					sigD.b(signatureValue);

					if (Settings.addOcsp) {
						SignerUtil.log("Get OCSP confirmation", 1);

						if (pListener != null) {
							pListener.setStatus("Добавяне на OCSP отговор към подписания файл");
						}

						sigD.h();
						SignerUtil.log("OCSP Confirmation OK!", 1);
					}

					origSD.a(sigD);

				} else {

					// Detached mode assembles the signature step by step: a SignedInfo with the
					// RSA-SHA1 and canonicalization URIs, one Reference per data file, a KeyInfo
					// for the certificate, and a SignedProperties with its own Reference.
					Signature sigD = new Signature(origSD);
					sigD.a(origSD.e());
					SignedInfo si = new SignedInfo
					(sigD, "http://www.w3.org/2000/09/xmldsig#rsa-sha1", "http://www.w3.org/TR/2001/REC-xml-c14n-20010315");

					//Add SignedInfo references
					// add reference for every data file
					for(int i = 0; i < origSD.b(); i++) {
						DataFile df = origSD.a(i);

						Reference ref = new Reference(si, df);
						si.a(ref);
					}

					// add key info
					KeyInfo ki = new KeyInfo(pCredentials.getCertificate());
					sigD.a(ki);

					SignedProperties sp = new SignedProperties(sigD,pCredentials.getCertificate(),null,null);

					// This reference is added after the data references, so it comes last in
					// SignedInfo.
					Reference ref = new Reference(si, sp);

					si.a(ref);

					// SignedInfo and SignedProperties are attached before the signing bytes are
					// read from sigD.c().e() below.
					sigD.a(si);
					sigD.a(sp);

					byte[] digest = sigD.c().e();

					//Get Signature
					java.security.Signature sign1 = java.security.Signature.getInstance("SHA1withRSA");

					//INIT
					sign1.initSign(pCredentials.getPrivateKey());

					//update digest
					sign1.update(digest);

					SignerUtil.log("Digest Source: " + SignedDoc.c(digest), 1);

					// digital signature for the digest
					byte[] signatureValue = sign1.sign();

					SignerUtil.log("Signature: " + SignedDoc.c(signatureValue), 1);

					//FINALIZE SIGNATURE
					SignerUtil.log("Finalize signature", 1);
					sigD.b(signatureValue);

					if (Settings.addOcsp) {
						SignerUtil.log("Get OCSP confirmation", 1);

						if (pListener != null) {
							pListener.setStatus("Добавяне на OCSP отговор към подписания файл");
						}

						sigD.h();
						SignerUtil.log("OCSP Confirmation OK!", 1);
					}

					origSD.a(sigD);
				}

				// Both modes end here by writing the updated container to the target.
				origSD.a(v3DDocFile);

				if(Settings.zip){

	    			String newEdocFile = new File(v3DDoc).getAbsolutePath();
	    			newEdocFile = newEdocFile.substring(0,newEdocFile.lastIndexOf(pExtdoc)) + ".zip";

	    			byte[] edocBytes = SignerUtil.readFileBytes(v3DDoc);

	    			if(Settings.attached) {
	    				// This archive always passes true for overwrite, whatever
	    				// Settings.overwrite says, and in attached mode it holds only the
	    				// container.
	    				ZipWriter.writeZip(newEdocFile,"Example Corp <c> ",true,
	    		    			new String[]{new File(v3DDoc).getName()},new byte[][]{edocBytes});
	    			} else {
	    				// the data file of a detached container stands beside it, under its name less "_det" + extension
	    				String sourceDocFile = svDocPath.substring(0,svDocPath.length() - ("_det" + pExtdoc).length());
	    				// With source x/a.pdf_det.ddoc and pExtdoc .ddoc, the cut above gives
	    				// x/a.pdf, whose bytes are read here; this assumes the source name ends
	    				// with that suffix.
	    				byte[] sourceDocBytes = SignerUtil.readFileBytes(sourceDocFile);
	    				ZipWriter.writeZip(newEdocFile,"Example Corp <c> ",true,
		    	            new String[]{new File(sourceDocFile).getName(),
	    						new File(v3DDoc).getName()},
		    	            new byte[][]{sourceDocBytes,edocBytes});
	    			}
	    			Signer.setArchivedCount(Signer.getArchivedCount() + 1);
	    			SignerUtil.logDebug("ZIP file successfully created: " + newEdocFile,1);
	    		}

				//Write successfully?
				if (v3DDoc != null) {
					File file = new File(SignerUtil.stripQuotes(v3DDoc));
					if (file.exists() && file.length() > 0){
						Signer.setSignedCount(Signer.getSignedCount() + 1);
						SignerUtil.logDebug("Files successfully signed: " + file.getAbsolutePath(),1);
					}

					if (!Settings.verify)
						return;

					else {
						//Verify DigiDoc
						if (pListener != null) {
							pListener.setStatus("Файл <" + v3DDoc + "> - проверка");
						}

						DigiDocFactory digFac = params.m();

						SignedDoc sig2 = digFac.a(v3DDoc);

						boolean verifyTest = verifySignedDoc(sig2);
						if(!verifyTest) {
							SignerUtil.logDebug("Verify files: " + verifyTest,-1);
						} else {
							Signer.setVerifiedCount(Signer.getVerifiedCount() + 1);
							SignerUtil.logDebug("Verify files: " + verifyTest,1);
						}
					}
				} else {
					SignerUtil.logDebug("Error signing file",-1);
				}

			} else {
				// Reached when the source holds no signature or could not be parsed; no target is
				// written.
				SignerUtil.logDebug("This file '" + svDocPath + "' is not signed and could not be oversigned", -1);
			}
		} catch (DigiDocException ex) {
			SignerUtil.logException(ex);
		} catch (NoSuchAlgorithmException ex) {
			SignerUtil.logException(ex);
		} catch (SignatureException ex) {
		    SignerUtil.logException(ex);
		} catch (InvalidKeyException ex) {
		    SignerUtil.logException(ex);
		} catch (FileNotFoundException ex) {
		    // FileNotFoundException is caught here because the source is opened with a
		    // FileInputStream.
		    SignerUtil.logException(ex);
		}	
	}

	/**
	 * Returns true only when sig2.a(true, true) yields an empty list. Otherwise each element is
	 * cast to DigiDocException and turned into a code and message pair, and the result stays
	 * false.
	 */
	private static boolean verifySignedDoc(SignedDoc sig2) {

	    ArrayList diErrors = sig2.a(true, true);
		int codeMess;
		boolean verifyTest = false;
	    if (diErrors.size() == 0) {
	    	codeMess = 1;
	    	verifyTest = true;
	    	ErrorCodeErrorMessage errs[] = new ErrorCodeErrorMessage[1];
        	errs[codeMess-1] = new ErrorCodeErrorMessage(codeMess,"OK");

	    } else {
	        ErrorCodeErrorMessage errs[] = new ErrorCodeErrorMessage[diErrors.size()];

	        for(int i=0; i<diErrors.size(); i++) {

	        	DigiDocException ddoce = (DigiDocException)diErrors.get(i);
	        	codeMess = ddoce.a();
	            errs[i] = new ErrorCodeErrorMessage(codeMess,ddoce.getMessage());

	        }

	    }
		return verifyTest;
    }

	//count signatures from a file with DigiDoc
	private static int countSignatures(String docPath) {

        // Returns sig.d() when parsing succeeds, -1 for a null result or a missing file, and 0
        // when parsing throws DigiDocException.
        int countSign = 0;
        try {

            SAXDigiDocFactory fact = new SAXDigiDocFactory();

            SignedDoc sig = fact.a(new FileInputStream(docPath));

            if (sig == null) {
                return -1;
            } else {
                countSign = sig.d();
                return countSign;
            }

        } catch (DigiDocException ex) {
        	// A message containing the XML parser's "Content is not allowed in prolog" marks
        	// non-XML input; it is logged as a plain note, not as an exception.
        	if(ex.getMessage() != null && ex.getMessage().indexOf("Content is not allowed in prolog") >= 0){
        		SignerUtil.log("NOT Digidoc file",0);
        	} else {
        		SignerUtil.logException(ex);
        	}
            return countSign;
        } catch (FileNotFoundException ex) {
        	SignerUtil.logException(ex);
        	return -1;
		}
    }
	
}
