/*
 * Signs PDF documents with one RSA certificate and an optional time-stamp, writing the result as
 * an incremental update to a new file. signFile is the entry point. It works out the output path
 * from the post-process settings, skips outputs that already exist and sources already signed, and
 * calls signDocument. It can then zip the source with the signed file and verify the result.
 * oversign only forwards to signFile when the source already carries a signature. The static
 * pdfBytes field is shared state: signFile and oversign load it first, and getPageCount, isSigned,
 * getPdfVersion and countSignatures each parse it with a fresh PdfReader.
 */
package org.milerex.pkcs7signer;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfLiteral;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSigGenericPKCS;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;

import sun.security.pkcs.PKCS7;
import sun.security.pkcs.PKCS9Attribute;
import sun.security.pkcs.PKCS9Attributes;
import sun.security.pkcs.SignerInfo;

import org.milerex.progress.ProgressListener;
import org.milerex.util.CertificateUtil;
import org.milerex.util.SignerUtil;
import org.milerex.util.ZipWriter;

public final class PdfSigner {
    
    /** file bytes */
    private static byte[] pdfBytes;
    
    /**
     * Returns the total number of pages of this file.
     */
    private static int getPageCount() {
        // Stays -1 when the bytes can't be parsed; signFile treats any negative count as a failure
        // and stops before signing.
        int pageCount = -1;
        
        try {
            PdfReader reader = new PdfReader(pdfBytes);
            pageCount = reader.getNumberOfPages();
        } catch (IOException e) {
            SignerUtil.logException(e);
        }
        
        return pageCount;
    }
    
    /**
     * Checks whether the loaded pdf document already contains signatures
     */
    private static boolean isSigned() throws IOException {
        // Unlike the other helpers, this one throws on unreadable bytes instead of logging, so
        // callers must handle the IOException.
        PdfReader reader = new PdfReader(pdfBytes);
        AcroFields fields = reader.getAcroFields();
        ArrayList list = fields.getSignatureNames();
        
        // A document with at least one signature field name counts as signed, whether or not that
        // signature is valid.
        if (!list.isEmpty())
			return true;
		
		return false;
    }
    
    /**
     * Returns the major-independent pdf version digit of the loaded document
     */
    private static int getPdfVersion() {
        int version = 0;
        
        try {
            PdfReader reader = new PdfReader(pdfBytes);
            // PdfReader gives the minor version as a character, e.g. '4' for a 1.4 header, which
            // becomes the int 4; a result of 0 means the bytes could not be read.
            version = Integer.parseInt(Character.toString(reader.getPdfVersion()));
            
            // Versions below 4 are logged at level -1 because signDocument refuses them.
            if (version < 4)
                SignerUtil.log("PDF VERSION : " + version, -1);
            else
                SignerUtil.log("PDF VERSION : " + version, 1);
            
            reader.close();
        } catch (IOException e) {
            SignerUtil.logException(e);
        }
        
        return version;
    }
    
    /**
     * Returns the number of signatures in the loaded document, -1 on error
     */
    private static int countSignatures() {
        try {
            PdfReader reader = new PdfReader(pdfBytes);
            // signDocument uses this count to pick the next free slot in the default signature
            // layout.
            int count = reader.getAcroFields().getSignatureNames().size();
            reader.close();
            return count;
        } catch (IOException e) {
            SignerUtil.logException(e);
            return -1;
        }
    }
    
    /**
     * Run whole signing process on pdf document
     *  
     * @param pdfBytes bytes of the original pdf document
     * @param outputPath target path of the signed pdf document
     */
    private static int signDocument(boolean useTSA, byte[] pdfBytes, String outputPath, int pageCount, SigningCredentials signingCredentials, String location)
            throws IOException, DocumentException, NoSuchAlgorithmException, InvalidKeyException, SignatureException {
    	// Returns 1 when the signed file was written, -1 when the document is encrypted or too old
    	// or the default layout is full, and 0 when the time-stamp request fails; exceptions are
    	// rethrown after cleanup.
    	PdfReader reader = null;
    	FileOutputStream outputStream = null;    	
    	
    	try {
    		// The font is loaded with the Cp1251 encoding so the Cyrillic appearance text can
    		// render; a failure here reaches the catch below with nothing yet opened.
    		BaseFont bf = BaseFont.createFont("times.ttf", "Cp1251", false);
    		Font f = new Font(bf, 8);
    		
    		reader = new PdfReader(pdfBytes);
    		
    		if (reader.isEncrypted()) {
                SignerUtil.logDebug("PDF file is encrypted", -1);
                reader.close();
                return -1;
            }
    		
    		// getPdfVersion reads the static pdfBytes field, not the parameter; signFile passes
    		// that same array, so both describe one document.
    		if (getPdfVersion() < 4) {
    			SignerUtil.logDebug("Old PDF file version", -1);
    			reader.close();
    			return -1;
    		}
    		
    		// Creating the output file stream
    		outputStream = new FileOutputStream(outputPath);
    		
    		// Creating the PdfStamper object, which appends the signature as an incremental update
    		PdfStamper stamper = PdfStamper.createSignature(reader, outputStream, '\0', null, true);
    		PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
    		
    		// Creating vector of certificate chain. Will hold only one certificate.
    		Certificate[] certificates = new Certificate[1];    		
    		certificates[0] = signingCredentials.getCertificate();    		
    		// The cast assumes an X.509 certificate; the subject's common name and organization
    		// feed the visible text built below.
    		X509Certificate x509Cert = (X509Certificate) certificates[0];
    		String signerName = SignerUtil.commonName(x509Cert.getSubjectDN().toString());
    		String signerOrg = CertificateUtil.organization(x509Cert.getSubjectDN().toString());
    		
    		// The null argument means no CRLs are embedded; the WINCER_SIGNED filter is what later
    		// makes getSigStandard return a PdfSigGenericPKCS with a PdfPKCS7 signer.
    		appearance.setCrypto(signingCredentials.getPrivateKey(), certificates, null, PdfSignatureAppearance.WINCER_SIGNED);
    		appearance.setReason("Аз съм автор");
    		// Location of signing
    		appearance.setLocation(location);
    		
    		// Text shown in the visible signature
    		Calendar now = Calendar.getInstance();
    		StringBuffer text = new StringBuffer();
    		text.append("Електронно подписано от:\n");
    		text.append(signerName);
    		text.append("\n");
    		text.append(signerOrg);
    		text.append("\n").append(now.getTime());
    		
    		appearance.setLayer2Font(f);
    		appearance.setLayer2Text(text.toString());
    		    		    		
    		// Position of the visible signature; the default place holds up to six signatures
    		Rectangle signatureRectangle;
    		
    		// Only the exact default origin (390, 60) uses the six-slot grid; any other configured
    		// origin puts every signature on the same 160 by 60 box.
    		if (Settings.pdfLowerLeftX == 390.0f && Settings.pdfLowerLeftY == 60.0f) {
    			int signCount = countSignatures();
    			
    			// Slots run right to left, then a second row 70 points higher: count 0 gives
    			// (390,60)-(550,120), 1 gives (220,60)-(380,120), 2 gives (50,60)-(210,120), and 3
    			// gives (390,130)-(550,190).
    			switch (signCount) {
    				case 0:
    					signatureRectangle = new Rectangle(Settings.pdfLowerLeftX, Settings.pdfLowerLeftY, 
    						Settings.pdfLowerLeftX + 160, Settings.pdfLowerLeftY + 60);
    					break;
    					
    				case 1:
    					signatureRectangle = new Rectangle(Settings.pdfLowerLeftX - 170, Settings.pdfLowerLeftY, 
    						Settings.pdfLowerLeftX - 10, Settings.pdfLowerLeftY + 60);
    					break;
    					
    				case 2:
    					signatureRectangle = new Rectangle(Settings.pdfLowerLeftX - 340, Settings.pdfLowerLeftY, 
    						Settings.pdfLowerLeftX - 180, Settings.pdfLowerLeftY + 60);
    					break;
    					
    				case 3:
    					signatureRectangle = new Rectangle(Settings.pdfLowerLeftX, Settings.pdfLowerLeftY + 70, 
    						Settings.pdfLowerLeftX + 160, Settings.pdfLowerLeftY + 130);
    					break;
    							
    				case 4:
    					signatureRectangle = new Rectangle(Settings.pdfLowerLeftX - 170, Settings.pdfLowerLeftY + 70, 
    						Settings.pdfLowerLeftX - 10, Settings.pdfLowerLeftY + 130);
    					break;
    					
    				case 5:
    					signatureRectangle = new Rectangle(Settings.pdfLowerLeftX - 340, Settings.pdfLowerLeftY + 70, 
    						Settings.pdfLowerLeftX - 180, Settings.pdfLowerLeftY + 130);
    					break;
    							
    				default:
    					// A seventh signature, or -1 from a failed count, lands here; the output
    					// stream already opened is closed and the empty file removed.
    					SignerUtil.logDebug("Maximum number of signatures per pdf file with default signature place is 6!!!", -1);
    					try {
    						outputStream.close();
    						new File(outputPath).delete();
    					} catch (IOException e) {
    						e.printStackTrace();
    					}
    					reader.close();
    					return -1;
    			}
    		} else {
    			signatureRectangle = new Rectangle(Settings.pdfLowerLeftX, Settings.pdfLowerLeftY, 
   					Settings.pdfLowerLeftX + 160, Settings.pdfLowerLeftY + 60);
    		}
    		
    		// The page number passed is pageCount, so the box goes on the last page; the null
    		// field name lets iText generate one.
    		appearance.setVisibleSignature(signatureRectangle, pageCount, null);
    		if (useTSA) {
    			// a larger placeholder signature leaves room in /Contents for the time-stamp token and the
    			// certificates that it carries
    			appearance.setExternalDigest(new byte[8192], new byte[20], "RSA");
    		}
    		// preClose fixes the byte layout and reserves the /Contents gap, so the range stream
    		// read next holds exactly the bytes the signature covers.
    		appearance.preClose();
    		
    		// Hash the byte ranges of the document that are covered by the signature
    		MessageDigest md = MessageDigest.getInstance("SHA1");
    		byte[] buffer = new byte[8192];
    		InputStream rangeStream = appearance.getRangeStream();
    		int read;
    		while ((read = rangeStream.read(buffer)) > 0) {
    			md.update(buffer, 0, read);
    		}
    		rangeStream.close();
    		byte[] hash = md.digest();
    		
    		PdfSigGenericPKCS sigStandard = appearance.getSigStandard();
    		PdfLiteral contentsLiteral = (PdfLiteral) sigStandard.get(PdfName.CONTENTS);
    		// The literal's length counts the hex digits plus the two angle brackets, so (length -
    		// 2) / 2 is the byte capacity: a length of 16386 gives 8192 bytes. Bytes left unused
    		// stay zero and pad the hex string.
    		byte[] contents = new byte[(contentsLiteral.getPosLength() - 2) / 2];
    		PdfPKCS7 pkcs7Signer = sigStandard.getSigner();
    		
    		// Sign 
    		Signature signature = Signature.getInstance("SHA1withRSA");
    		signature.initSign(signingCredentials.getPrivateKey());
    		signature.update(hash);
    		pkcs7Signer.setExternalDigest(signature.sign(), hash, "RSA");
    		
    		PdfDictionary dictionary = new PdfDictionary();
    		byte[] encodedPKCS7 = pkcs7Signer.getEncodedPKCS7();
    		// The encoding is parsed again into a sun.security PKCS7 object so its signer info can
    		// be read and rebuilt with an extra attribute.
    		PKCS7 pkcs7 = new PKCS7(encodedPKCS7);
    		ByteArrayOutputStream signedData = new ByteArrayOutputStream();
    		
    		if (useTSA) {
    			SignerInfo signerInfo = pkcs7.getSignerInfos()[0];
    			MessageDigest tsDigest = MessageDigest.getInstance("SHA1");
    			// The time-stamp is requested over the SHA-1 hash of the encrypted digest, the RSA
    			// signature value, which ties the token to this particular signature.
    			byte[] signatureDigest = tsDigest.digest(signerInfo.getEncryptedDigest());
    			TaggedStream timestamp = TimestampClient.requestTimestamp(signatureDigest, Signer.config.getTsaUrl(), Signer.config.getTsaTimeout());
    			// Any status other than 1 aborts: the output file is closed and deleted,
    			// Settings.fail reports the TSA URL, and 0 is returned, which signFile treats as
    			// an error.
    			if (timestamp.getStatus() != 1) {
    				try {
    					outputStream.close();
    					new File(outputPath).delete();
    				} catch (IOException e) {
    					e.printStackTrace();
    				}
    				reader.close();
    				Settings.fail((short) 32, new String[]{ Signer.config.getTsaUrl() });
    				return 0;
    			}
    			
    			// Add the time-stamp token as an unauthenticated attribute of the signer info
    			ByteArrayOutputStream token = timestamp.getBuffer();
    			PKCS9Attribute tokenAttribute = new PKCS9Attribute(PKCS9Attribute.SIGNATURE_TIMESTAMP_TOKEN_OID, token.toByteArray());
    			PKCS9Attribute[] attributeArray = { tokenAttribute };
    			PKCS9Attributes unauthenticatedAttributes = new PKCS9Attributes(attributeArray);
    			// The copy keeps every original field, including the encrypted digest, so the
    			// signature value is unchanged; the token becomes its only unauthenticated
    			// attribute.
    			SignerInfo timestampedInfo = new SignerInfo(signerInfo.getIssuerName(),
    					signerInfo.getCertificateSerialNumber(), signerInfo.getDigestAlgorithmId(),
    					signerInfo.getAuthenticatedAttributes(), signerInfo.getDigestEncryptionAlgorithmId(),
    					signerInfo.getEncryptedDigest(), unauthenticatedAttributes);
    			SignerInfo[] signerInfos = { timestampedInfo };
    			// The outer structure keeps the same algorithms, content and certificates, but it
    			// carries the single time-stamped signer info.
    			PKCS7 timestampedPkcs7 = new PKCS7(pkcs7.getDigestAlgorithmIds(), pkcs7.getContentInfo(),
    					pkcs7.getCertificates(), signerInfos);
    			timestampedPkcs7.encodeSignedData(signedData);
    		} else {
    			pkcs7.encodeSignedData(signedData);
    		}
    		
    		// An encoding longer than contents makes arraycopy throw IndexOutOfBoundsException,
    		// which the catch below turns into deletion of the output.
    		System.arraycopy(signedData.toByteArray(), 0, contents, 0, signedData.toByteArray().length);
    		dictionary.put(PdfName.CONTENTS, new PdfString(contents).setHexWriting(true));
    		// close writes the hex /Contents into the reserved gap and completes the incremental
    		// update.
    		appearance.close(dictionary);
    	} catch (Throwable e) {
    		if (outputStream != null) {
    			try {
    				outputStream.close();
    				new File(outputPath).delete();
    			} catch (IOException e1) {
    				e1.printStackTrace();
    			}
    		}
    		if (reader != null) {
    			reader.close();
    		}
    		throw e;
    	}
    	
    	// Reached only after appearance.close succeeded, since every earlier exit returns or
    	// rethrows.
    	try {
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    	reader.close();
    	
    	return 1;
    }
    
    /**
     * Adds a signature to an already signed source file
     * 
     * @param srcName source file name
     * @param destDir destination directory name
     */
    public static void oversign(String srcName, String destDir, SigningCredentials signingCredentials, ProgressListener progressListener) {
    	try {
    		// pdfBytes must be loaded before isSigned, which parses that field; signFile then
    		// reads the file again itself.
    		pdfBytes = SignerUtil.readFileBytes(srcName);
    		boolean signed = isSigned();
    		
    		// signFile still applies its own checks, so an already signed file is skipped there
    		// unless Settings.addSignature is set.
    		if (signed) {
    			signFile(srcName, destDir, signingCredentials, progressListener);
    			return;
    		}
    		
    		SignerUtil.logDebug("This file '" + srcName + "' is not signed and could not be oversigned", -1);
    	} catch (IOException e) {
    		SignerUtil.logException(e);
    	}
    }
    
    /**
     * Sign source file in destination directory
     * 
     * @param srcName source file name
     * @param destDir destination directory name
     */
    public static void signFile(String srcName, String destDir, SigningCredentials signingCredentials, ProgressListener progressListener) {
    	// A null result from stripQuotes ends the call before any counter changes.
    	String srcPath = SignerUtil.stripQuotes(srcName);
    	
    	try {
    		
    		// check for presence of file name
    		if (srcPath == null) {
    			SignerUtil.logDebug("Missing src file name", -1);
    			return;
    		}
    		
    		// The to-sign counter grows for every named file, even a missing one; the opened
    		// counter grows only once the file exists.
    		Signer.setFilesToSign(Signer.getFilesToSign() + 1);
    		File file = new File(srcPath);
    		
    		if (!file.exists()) {
    			SignerUtil.logDebug("Source file '" + srcPath + "' does not exist", -1);
    			return;
    		}
    		
    		Signer.setFilesOpened(Signer.getFilesOpened() + 1);
    		
    		if (progressListener != null) {
    			if ((Settings.postProcess) && (Settings.postProcessName.equalsIgnoreCase("SDX")))
    				progressListener.setStatus("Зареждане на данни");
    			else
    				progressListener.setStatus("Файл <" + file.getName() + "> - подписване");
    		}
    		
    		// if path is not present use source dir
    		String destPath = null;
    		
    		// For /docs/123_a.pdf with no destDir, the default gives /docs/signed_123_a.pdf, the
    		// underscore-splitting post-process gives /docs/123/123_a.pdf, and SDX1 gives
    		// /docs/123_a_signed.pdf; with destDir set, the same names are built under destDir.
    		if (destDir == null) {
    			if ((Settings.postProcess) && (Settings.postProcessName.equalsIgnoreCase("unicreditleasing"))) {
    				String fileName = file.getName();
        			// The text before the first underscore names a subdirectory, which is created
        			// if absent; when mkdir fails, Settings.fail is called and the path is still
        			// built.
        			String[] contractNum = fileName.split("_");
        			File contractNumDir = new File(file.getAbsoluteFile().getParent() + File.separator + contractNum[0]);
        			if (!contractNumDir.exists()) {
        				SignerUtil.logDebug("Destination directory '" + contractNumDir.getAbsolutePath() + "' does not exist and will be created", 1);
        				if (!contractNumDir.mkdir())
        					Settings.fail((short) 29, new String[]{ contractNumDir.getAbsolutePath() });
        			}
        			
    				destPath = file.getAbsoluteFile().getParent() + 
	    				File.separator + contractNum[0] + File.separator + file.getName();
    			} else if ((Settings.postProcess) && (Settings.postProcessName.equalsIgnoreCase("SDX1"))) {
    				// The .pdf match is made on the lower-cased name, so Report.PDF becomes
    				// Report_signed.pdf.
    				String baseName = file.getName().substring(0, file.getName().toLowerCase().indexOf(".pdf"));
    				destPath = file.getAbsoluteFile().getParent() + 
						File.separator + baseName + "_signed.pdf";
    			} else {
    				destPath = file.getAbsoluteFile().getParent() + 
    						File.separator + "signed_" + file.getName();	
    			}
    		} else {
    			if ((Settings.postProcess) && (Settings.postProcessName.equalsIgnoreCase("unicreditleasing"))) {
    				String fileName = file.getName();
        			String[] contractNum = fileName.split("_");
        			File contractNumDir = new File(destDir + File.separator + contractNum[0]);
        			if (!contractNumDir.exists()) {
        				SignerUtil.logDebug("Destination directory '" + contractNumDir.getAbsolutePath() + "' does not exist and will be created", 1);
        				if (!contractNumDir.mkdir())
        					Settings.fail((short) 29, new String[]{ contractNumDir.getAbsolutePath() });
        			}
                    
                    destPath = destDir + File.separator + contractNum[0] + File.separator + file.getName();
    			} else if ((Settings.postProcess) && (Settings.postProcessName.equalsIgnoreCase("SDX1"))) {
    				String baseName = file.getName().substring(0, file.getName().toLowerCase().indexOf(".pdf"));
                    
                    destPath = destDir + File.separator + baseName + "_signed.pdf";
    			} else {
    		         destPath = destDir + File.separator + "signed_" + file.getName();
    			}
    		}

            String outputPath = SignerUtil.stripQuotes(destPath);
            File outFile = new File(outputPath);
            
            // Checked before the source is read, so an existing output costs no parsing; it is
            // counted with the already-signed files.
            if (!Settings.overwrite && outFile.exists()) {
                Signer.setAlreadySigned(Signer.getAlreadySigned() + 1);
                SignerUtil.logDebug("Overwrite not set and destination file '" + outputPath + "' already exist", 0);
                
                return;
            }

            // read file bytes
            byte[] fileBytes = SignerUtil.readFileBytes(srcPath);
            // fileBytes keeps the original for the ZIP archive, while pdfBytes feeds the static
            // helpers and signDocument.
            pdfBytes = SignerUtil.readFileBytes(srcPath);
            
            // get the page number of this pdf file
            int pageCount = getPageCount();
            
            // Settings.fail is used here instead of the error log line used for a failed
            // signature.
            if (pageCount < 0) {
            	Settings.fail((short) 30, new String[]{ srcPath });
                return;
            }
            
            // get the signer location 
            String location = SignerUtil.locality(signingCredentials.getCertificate().getSubjectDN().toString());
            
            // check if the file is already signed
            boolean signed = isSigned();
            
            // An existing signature blocks signing unless Settings.addSignature allows another
            // one.
            if (signed && !Settings.addSignature) {
            	Signer.setAlreadySigned(Signer.getAlreadySigned() + 1);
                SignerUtil.logDebug("PDF File already signed", 0);
                
                return;
            }
            
            // sign document
            int success = signDocument(Settings.tsa, pdfBytes, outputPath, pageCount, signingCredentials, location);
            
            // Both -1 and 0 from signDocument end here without touching the signed counter or
            // writing a ZIP.
            if (success != 1) {
            	SignerUtil.logDebug("Error signing file", -1);
            
            	return;
            }
            
            // read signed document bytes
            byte[] signedFileBytes = SignerUtil.readFileBytes(outputPath);
            
            // check if zip option is added
            if (Settings.zip) {
                if (progressListener != null)
                	progressListener.setStatus("Файл <" + file.getName() + "> - архивиране в ZIP");
                
                File zipFile = new File(outputPath);
                String zipFileName = zipFile.getAbsolutePath();
                // Only the last .pdf, matched case-insensitively, is replaced: /docs/signed_a.pdf
                // gives /docs/signed_a.zip.
                String zipFilePath = zipFileName.substring(0, zipFileName.toLowerCase().lastIndexOf(".pdf")) + ".zip";

                // The archive holds the source under its own name and the signed file under its
                // output name, and the overwrite setting is passed on.
                ZipWriter.writeZip(zipFilePath, "Acme <c> AcmeSuite 2007", Settings.overwrite, 
                    new String[]{ new File(srcPath).getName(), new File(outputPath).getName() }, 
                    new byte[][]{ fileBytes, signedFileBytes });
                
                Signer.setArchivedCount(Signer.getArchivedCount() + 1);
                SignerUtil.logDebug("ZIP file successfully created: " + zipFilePath, 1);
            }
            
            if (outputPath != null) {
                File signedFile = new File(outputPath);
                
                // A file counts as signed only when the output exists and is not empty.
                if (signedFile.exists() && signedFile.length() > 0) {
                	Signer.setSignedCount(Signer.getSignedCount() + 1);
                	SignerUtil.logDebug("File successfully signed: " + signedFile.getAbsolutePath(), 1);
                }
                
                // verify the signatures of the signed file
                if (Settings.verify) {
                	if (progressListener != null)
                		progressListener.setStatus("Файл <" + file.getName() + "> - проверка на подписа");
                	
                    boolean v = verifySignatures(outputPath);
                    // The verified counter grows whether the check passed or failed; only the log
                    // line carries the result.
                    Signer.setVerifiedCount(Signer.getVerifiedCount() + 1);
                    SignerUtil.logDebug("Verify files: " + v, 1);
                }
            } else {
            	SignerUtil.logDebug("Error signing file", -1);
            }
    	} catch (NoSuchAlgorithmException e) {
    		SignerUtil.log(e.toString(), -1);
    		e.printStackTrace();
    	} catch (FileNotFoundException e) {
    		SignerUtil.log(e.toString(), -1);
    		e.printStackTrace();
    	} catch (IOException e) {
    		SignerUtil.log(e.toString(), -1);
    		e.printStackTrace();
    	} catch (DocumentException e) {
    		SignerUtil.log(e.toString(), -1);
    		e.printStackTrace();
    	} catch (SignatureException e) {
    		SignerUtil.log(e.toString(), -1);
    		e.printStackTrace();
    	} catch (InvalidKeyException e) {
    		SignerUtil.log(e.toString(), -1);
    		e.printStackTrace();
    	}
    	
    	return;
    }
    
    /**
     * Verifies the signatures of the file; the result of the last one is returned
     */
    private static boolean verifySignatures(String path) throws IOException, SignatureException {

        // Reads the written file from disk rather than pdfBytes, so it checks what was actually
        // saved.
        PdfReader reader = new PdfReader(path);
        AcroFields af = reader.getAcroFields();
        ArrayList names = af.getSignatureNames();

        boolean result = false;

        for (Object name1 : names) {
            String name = (String) name1;
            PdfPKCS7 pkcs7 = af.verifySignature(name);
            // With no signature names the loop never runs, and false is returned.
            result = pkcs7.verify();
        }
        
        return result;
    }
}
