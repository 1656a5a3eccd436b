/*
 * Static helpers for the signer: they locate Windows executables and libraries, read data files
 * and line lists, inspect X.509 certificates, decrypt RSA block sequences and append entries to a
 * daily log file. Diagnostics go through writeLog, which creates a log directory under the working
 * directory on first use and appends timestamped lines; several helpers also echo to standard
 * output when Settings.verbose is set. File read failures are reported through Settings.fail with
 * a numeric code and the path. Issuer checks compare the hex string from toHex against fixed
 * fingerprints, and CA certificate files are found through the digidoc.ini settings held in the
 * static params field.
 */
package org.milerex.util;

import com.birosoft.liquid.LiquidLookAndFeel;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import netscape.ldap.util.DN;

import org.milerex.jdigidoc.Params;
import org.milerex.jdigidoc.SignedDoc;
import org.milerex.pkcs7signer.OperationResult;
import org.milerex.pkcs7signer.Settings;
import org.milerex.pkcs7signer.Signer;

public final class SignerUtil {
	private static String fileSeparator = File.separator; //Platform dependent file separator. "/" for Unix
	/**
	 * Built once during class initialisation; loadIssuerCertificate reads CA certificate file
	 * paths from its cacerts section.
	 */
	private static Params params = new Params("digidoc.ini");

	/**
	 * Tries locations in a fixed order and returns the first that exists as a successful
	 * OperationResult carrying the absolute path. The order is the name as given (relative to the
	 * working directory), the configured system directory, that directory's parent, and then
	 * SysWOW64, system32 and system under the windir environment variable. If nothing matches, the
	 * result is unsuccessful with an empty message.
	 */
	public static OperationResult findDll(String dllName){
		//Find the dll in the applications current directory path first.
		File path = new File(dllName);
		if(path.exists()){
			writeLog("DLL file found : "+ path.toString(), 1, 5);
			if(Settings.verbose)
				System.out.println("[DEBUG] DLL file found : "+ path.toString());
			return new OperationResult(true, path.getAbsolutePath());
		}
		//Find in the users windows system directory next
		String windowsSys32Dir = Signer.config.getWindowsSystem32Dir();
		// The configured directory is optional; when it is empty the search moves straight on to
		// the windir-based locations.
		if(!windowsSys32Dir.isEmpty()){
			path = new File(windowsSys32Dir+fileSeparator+dllName);
			if(path.exists()){
				writeLog("WindowsSys32Dir DLL file found : "+ path.toString(), 1, 5);
				if(Settings.verbose)
					System.out.println("[DEBUG] WindowsSys32Dir DLL file found : "+ path.toString());
				return new OperationResult(true, path.getAbsolutePath());
			}
			// One level above the configured directory, built with a ".." path segment rather than
			// by resolving the parent.
			path = new File(windowsSys32Dir+fileSeparator+".."+fileSeparator+dllName);
			if(path.exists()){
				writeLog("WindowsDir DLL file found : "+ path.toString(), 1, 5);
				if(Settings.verbose)
					System.out.println("[DEBUG] WindowsDir DLL file found : "+ path.toString());
				return new OperationResult(true, path.getAbsolutePath());
			}
		}
		//Find in the system directories below the windows directory
		String systemRoot = System.getenv("windir"); //Path to windows directory
		String windowsSysWOW64Dir = systemRoot+fileSeparator+"SysWOW64";
		String windowsSystem32Dir = systemRoot+fileSeparator+"system32";
		String windowsSystemDir = systemRoot+fileSeparator+"system";

		File dllPathWindowsSysWOW64 = new File(windowsSysWOW64Dir+ fileSeparator+ dllName);
		File dllPathWindowsSys32 = new File(windowsSystem32Dir+ fileSeparator+ dllName);
		File dllPathWindowsSys = new File(windowsSystemDir+ fileSeparator+ dllName);
		// SysWOW64 is checked before system32 and system, so when several copies exist the
		// SysWOW64 one wins.
		if(dllPathWindowsSysWOW64.exists()){
			writeLog("Vista 64 DLL file found : "+ dllPathWindowsSysWOW64.toString(), 1, 5);
			if(Settings.verbose)
				System.out.println("[DEBUG] Vista 64 DLL file found : "+ dllPathWindowsSysWOW64.toString());
			return new OperationResult(true, dllPathWindowsSysWOW64.getAbsolutePath());
		}else if (dllPathWindowsSys32.exists()){
			writeLog("Windows 32 DLL file found : "+ dllPathWindowsSys32.toString(), 1, 5);
			if(Settings.verbose)
				System.out.println("[DEBUG] Windows 32 DLL file found : "+ dllPathWindowsSys32.toString());
			return new OperationResult(true, dllPathWindowsSys32.getAbsolutePath());
		}else if (dllPathWindowsSys.exists()){
			writeLog("Windows DLL file found : "+ dllPathWindowsSys.toString(), 1, 5);
			if(Settings.verbose)
				System.out.println("[DEBUG] Windows DLL file found : "+ dllPathWindowsSys.toString());
			return new OperationResult(true, dllPathWindowsSys.getAbsolutePath());
		}
		return new OperationResult(false, "");
	}
	
	/**
	 * List items separated by ;
	 * @param data
	 * @return String[] or null
	 */
	public static String[] splitList(String data){
		// Both null and the empty string yield null rather than an empty array. Otherwise
		// String.split applies, which drops trailing empty entries: "a;b;" gives two items, while
		// "a;;b" gives three, the middle one empty.
		if(data == null) return null;
		if(data.equalsIgnoreCase("")) return null;
		return data.split(";");
	}

	/**
	 * Parses the distinguished name with the LDAP DN class and scans its RDNs. The whole RDN text
	 * is returned, prefix included, so "CN=Example" comes back as "CN=Example" and not "Example".
	 * When several RDNs match, the last one wins. Only the exact prefixes "cn=" and "CN=" are
	 * recognised, and an empty string is returned when none matches.
	 */
	public static String commonName(String dn){
		String commonName = "";
		DN distinguishedName = new DN(dn);
		Vector dnAttributes = distinguishedName.getRDNs();
		for(Object o : dnAttributes) {
		    if (o.toString().startsWith("cn=")){
		    	commonName = o.toString();
		    } else if (o.toString().startsWith("CN=")){
		    	commonName = o.toString();
		    }
		}
		return commonName;
	}
	
	/**
	 * Same scan as commonName, but for the "l=" or "L=" prefix. The full RDN text is returned, and
	 * an empty string when no RDN matches.
	 */
	public static String locality(String dn){
		String locality = "";
		DN distinguishedName = new DN(dn);
		Vector dnAttributes = distinguishedName.getRDNs();
		for(Object o : dnAttributes) {
		    if (o.toString().startsWith("l=")){
		    	locality = o.toString();
		    } else if (o.toString().startsWith("L=")){
		    	locality = o.toString();
		    }
		}
		return locality;
	}

	/**
	 * 
	 * @param filePath
	 * @return bytearray or null if the file could not be opened
	 */
	public static byte[] readFileBytes(String filePath) {

	    // The whole file is read into one array sized from File.length(). If the stream cannot be
	    // opened, the exception is raised before the array exists, so the method returns null
	    // after Settings.fail is called. The stream is closed in the finally block on every path.
	    InputStream is = null;
		byte[] bytes = null;
		try {
		    File file = new File(filePath);
		    is = new FileInputStream(file);
		    
			writeLog("Reading file: "+filePath, 1, 5);
			if(Settings.verbose)
				System.out.println("[DEBUG] Reading file: "+filePath);
		
		    // Get the size of the file
		    long length = file.length();
		
		    // You cannot create an array using a long type.
		    // It needs to be an int type.
		    // Before converting to an int type, check
		    // to ensure that file is not larger than Integer.MAX_VALUE.
		    if (length > Integer.MAX_VALUE) {
		    	writeLog("File is TOO BIG", -1, 5);
				if(Settings.verbose)
					System.out.println("[DEBUG] File is TOO BIG");
		        
		    }
		
		    // Create the byte array to hold the data
		    bytes = new byte[(int)length];
		
		    // Read in the bytes
		    int offset = 0;
		    int numRead = 0;
		    // A single read may return fewer bytes than requested, so the loop advances offset
		    // until the array is full or read returns -1 at end of stream.
		    while (offset < bytes.length
		           && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
		        offset += numRead;
		    }
		
		    // Ensure all the bytes have been read in
		    if (offset < bytes.length) {
		        // Reached when end of stream came before length() bytes were read, for example
		        // when the file shrank after its size was taken.
		        throw new IOException("Could not completely read file "+file.getName());
		    }
				
		} catch (IOException e) {
			writeLog(e.toString(), -1, 5);
			Settings.fail((short) 26, new String[]{filePath});
		} catch (OutOfMemoryError e) {
			writeLog(e.toString(), -1, 5);
			Settings.fail((short) 27, new String[]{filePath});
		} finally {
		    // Close the input stream
		    try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
		}
		
		return bytes;
	}

	/**
	 * Utility method to convert byte array to a hex string
	 * @param bytes <byte[]>
	 * @return space separated hexadecimal string, empty if bytes is null
	 */
	private static String toHex(byte[] bytes)
    {
    	// Each byte becomes two uppercase hex digits and a trailing space. For example, the bytes
    	// 0x9E and 0x05 give "9E 05 ", with a space even after the last pair. The fingerprint
    	// literals below are lowercase, so callers compare with equalsIgnoreCase.
    	String hexString = "";
    	if(bytes != null) {
    		try {
    			String hexDigits = "0123456789ABCDEF";
    			for (byte b : bytes) {
    				// The right shift sign-extends a negative byte, so masking with 0xf is needed.
    				// For 0x9E (-98), the shift gives 0xF9, and masking leaves 9.
    				int high = ((b >> 4) & 0xf);
    				hexString += hexDigits.charAt(high);
    				hexString += hexDigits.charAt((b & 0xf));
    				hexString += " ";
    			}
    		} 
    		catch (Exception e) {
    			writeLog(e.toString(), -1, 5);
    			e.printStackTrace();
    		}
    	}
		return hexString;
    }

	/**
	 * 
	 * @param certificate
	 * @return
	 */
	public static boolean isWithinValidity(X509Certificate certificate){
		// Both comparisons are strict, so the current time must be after notBefore and before
		// notAfter. An instant equal to either bound counts as outside the validity period.
		boolean isValid = false;
		Date validFrom = certificate.getNotBefore();
		Date validTo = certificate.getNotAfter();
		Date currentDate = new Date();
		if (currentDate.before(validTo) && currentDate.after(validFrom)){
			isValid = true;
		}
		return isValid;
	}
	
	/**
	 * 
	 * @param cert
	 * @return cert or null uppon failure
	 */
	public static X509Certificate loadIssuerCertificate(X509Certificate cert){
		X509Certificate caCert = null;
		// The fingerprint is computed from the certificate passed in and matched against fixed
		// values. Each match names a DIGIDOC_CA_CERT key in the cacerts section, and that file is
		// loaded with SignedDoc.readCertificate. The result is null when no value matches, or
		// whatever readCertificate returns for that path.
		String fingerprint = toHex(CertificateUtil.getFingerprint(cert));
		if (fingerprint.equalsIgnoreCase("db 7a 81 b0 f8 7a 5f 67 aa ae 39 71 15 24 d9 95 6b 6b 9c 50 ")){ ///OPER CA 1
			String caCertFile = params.config.getValue("cacerts", "DIGIDOC_CA_CERT1");
			writeLog("ISSUER IS OPER CA1", 1, 5);
			caCert = SignedDoc.readCertificate(caCertFile);
			if (caCert != null){
				writeLog("CA subject: "+caCert.getSubjectDN()+" issuer: "+caCert.getIssuerDN(), 1, 5);
			}
		} else	if (fingerprint.equalsIgnoreCase("9e ff ad 69 c1 56 0c 66 62 6a 07 f0 05 88 7e 75 ec 96 fe 78 ")){ ///OPER CA 3
			String caCertFile = params.config.getValue("cacerts", "DIGIDOC_CA_CERT3");
			writeLog("ISSUER IS OPER CA3", 1, 5);
			caCert = SignedDoc.readCertificate(caCertFile);
			if (caCert != null){
				writeLog("CA subject: "+caCert.getSubjectDN()+" issuer: "+caCert.getIssuerDN(), 1, 5);
			}
		} else 	if (fingerprint.equalsIgnoreCase("e7 89 6d 8d 06 cb db 20 69 b2 b0 4c b2 54 19 d7 53 9b 7f e6 ")){ ///OPER CA 4
			String caCertFile = params.config.getValue("cacerts", "DIGIDOC_CA_CERT5");
			writeLog("ISSUER IS OPER CA4", 1, 5);
			caCert = SignedDoc.readCertificate(caCertFile);
			if (caCert != null){
				writeLog("CA subject: "+caCert.getSubjectDN()+" issuer: "+caCert.getIssuerDN(), 1, 5);
			}
		}  else 	if (fingerprint.equalsIgnoreCase("f2 37 77 e8 47 fa e9 1e 12 82 d5 b9 d7 72 70 a9 66 0f bd 8a ")){ ///OPER CA 5 QES
			String caCertFile = params.config.getValue("cacerts", "DIGIDOC_CA_CERT7");
			writeLog("ISSUER IS OPER CA5QES", 1, 5);
			caCert = SignedDoc.readCertificate(caCertFile);
			if (caCert != null){
				writeLog("CA subject: "+caCert.getSubjectDN()+" issuer: "+caCert.getIssuerDN(), 1, 5);
			}
		}  else 	if (fingerprint.equalsIgnoreCase("6e 12 cc 75 6b 77 69 1c fa 3e 02 be f4 3f b1 c2 16 54 16 37 ")){ ///OPER CA 5 AES
			String caCertFile = params.config.getValue("cacerts", "DIGIDOC_CA_CERT8");
			writeLog("ISSUER IS OPER CA5AES", 1, 5);
			caCert = SignedDoc.readCertificate(caCertFile);
			if (caCert != null){
				writeLog("CA subject: "+caCert.getSubjectDN()+" issuer: "+caCert.getIssuerDN(), 1, 5);
			}
		} else 	if (fingerprint.equalsIgnoreCase("d5 4c b3 5e 00 35 3e a3 63 85 a2 48 c3 d4 46 44 11 a1 d4 58 ")){ ///ROOT CA 1
			String caCertFile = params.config.getValue("cacerts", "DIGIDOC_CA_CERT2");
			writeLog("ISSUER IS ROOT CA1", 1, 5);
			caCert = SignedDoc.readCertificate(caCertFile);
			if (caCert != null){
				writeLog("CA subject: "+caCert.getSubjectDN()+" issuer: "+caCert.getIssuerDN(), 1, 5);
			}
		} else 	if (fingerprint.equalsIgnoreCase("81 39 a3 96 af d0 36 fe 4a 8e 4c 65 ef c9 35 5c be 9e f4 fb ")){ ///ROOT CA 3
			String caCertFile = params.config.getValue("cacerts", "DIGIDOC_CA_CERT4");
			writeLog("ISSUER IS ROOT CA3", 1, 5);
			caCert = SignedDoc.readCertificate(caCertFile);
			if (caCert != null){
				writeLog("CA subject: "+caCert.getSubjectDN()+" issuer: "+caCert.getIssuerDN(), 1, 5);
			}
		} else 	if (fingerprint.equalsIgnoreCase("a9 cc 48 8c 28 54 f1 14 39 78 59 be dc f6 6f e8 4a 15 a6 26 ")){ ///ROOT CA 4
			String caCertFile = params.config.getValue("cacerts", "DIGIDOC_CA_CERT6");
			writeLog("ISSUER IS ROOT CA4", 1, 5);
			caCert = SignedDoc.readCertificate(caCertFile);
			if (caCert != null){
				writeLog("CA subject: "+caCert.getSubjectDN()+" issuer: "+caCert.getIssuerDN(), 1, 5);
			}
		} else 	if (fingerprint.equalsIgnoreCase("9b a6 48 3a 23 1f 3a a9 a8 88 28 57 64 ed 04 96 1c 30 c8 9d ")){ ///ROOT CA 5
			String caCertFile = params.config.getValue("cacerts", "DIGIDOC_CA_CERT9");
			writeLog("ISSUER IS ROOT CA5", 1, 5);
			caCert = SignedDoc.readCertificate(caCertFile);
			if (caCert != null){
				writeLog("CA subject: "+caCert.getSubjectDN()+" issuer: "+caCert.getIssuerDN(), 1, 5);
			}
		} else {
			// Unrecognised fingerprints are only logged; the caller receives the null it started
			// with.
			writeLog("Certificate is not Issed by 'B-Trust' ", 1, 5);
			if(Settings.verbose)
				System.out.println("[DEBUG] Certificate is not Issed by 'B-Trust' ");
		}
		return caCert;
	}
	
	
	/**
	 * Uses the same fingerprint string as loadIssuerCertificate. The list here holds every value
	 * that method recognises plus further entries labelled test and preprod. A certificate can
	 * therefore pass this check while loadIssuerCertificate still returns null for it.
	 */
	public static boolean hasSupportedIssuer(X509Certificate cert)
	{
		String fingerprint = toHex(CertificateUtil.getFingerprint(cert));
		if (fingerprint.equalsIgnoreCase("db 7a 81 b0 f8 7a 5f 67 aa ae 39 71 15 24 d9 95 6b 6b 9c 50 "))
			return true ; ///OPER CA 1
		
		if (fingerprint.equalsIgnoreCase("9e ff ad 69 c1 56 0c 66 62 6a 07 f0 05 88 7e 75 ec 96 fe 78 "))
			return true; ///OPER CA 3 
		
		if (fingerprint.equalsIgnoreCase("e7 89 6d 8d 06 cb db 20 69 b2 b0 4c b2 54 19 d7 53 9b 7f e6 "))
			return true; ///OPER CA 4
		
		if (fingerprint.equalsIgnoreCase("f2 37 77 e8 47 fa e9 1e 12 82 d5 b9 d7 72 70 a9 66 0f bd 8a "))
			return true; ///OPER CA 5 QES
		
		if (fingerprint.equalsIgnoreCase("6e 12 cc 75 6b 77 69 1c fa 3e 02 be f4 3f b1 c2 16 54 16 37 "))
			return true; ///OPER CA 5 AES
		
		if (fingerprint.equalsIgnoreCase("f1 a4 11 66 8e 8c 94 28 eb 7d 9d 0a dd f6 31 d1 a2 70 ec e2 "))
			return true; ///OPER CA PREPROD
		
		if (fingerprint.equalsIgnoreCase("8a e2 01 f4 8a e3 65 e5 ad 99 02 9e 64 17 d5 59 99 29 57 8a "))
			return true; ///OPER CA PREPROD
		
		if (fingerprint.equalsIgnoreCase("30 e3 0a 1f 1c 40 d5 9a 28 a8 d8 90 2d 18 62 80 6c e2 39 07 "))
			return true; ///OPER CA TEST
		
		if (fingerprint.equalsIgnoreCase("8a 3c 21 e8 0c 60 de 90 48 e9 5b 42 3b 4d e3 f0 bd 2e 71 5c "))
			return true; ///OPER CA TEST
		
		if (fingerprint.equalsIgnoreCase("d5 4c b3 5e 00 35 3e a3 63 85 a2 48 c3 d4 46 44 11 a1 d4 58 "))
			return true;  //ROOT CA 1
		
		if (fingerprint.equalsIgnoreCase("81 39 a3 96 af d0 36 fe 4a 8e 4c 65 ef c9 35 5c be 9e f4 fb "))
			return true; ///ROOT CA 3
		
		if (fingerprint.equalsIgnoreCase("a9 cc 48 8c 28 54 f1 14 39 78 59 be dc f6 6f e8 4a 15 a6 26 "))
			return true; ///ROOT CA 4
		
		if (fingerprint.equalsIgnoreCase("9b a6 48 3a 23 1f 3a a9 a8 88 28 57 64 ed 04 96 1c 30 c8 9d "))
			return true; ///ROOT CA 5
		
		if (fingerprint.equalsIgnoreCase("46 53 0f ed 71 2f 23 5e ca 01 c8 97 74 69 cd ab e6 fa e6 98 "))
			return true; ///ROOT CA PREPROD
		
		if (fingerprint.equalsIgnoreCase("ce 22 76 94 37 8f 43 52 fb 6e 35 e8 71 77 cf 53 7c ce e7 b1 "))
			return true; ///ROOT CA PREPROD
		
		if (fingerprint.equalsIgnoreCase("94 c9 57 f7 b0 3b f3 b7 d7 5d b9 6b 68 46 21 a1 fe ea 51 42 "))
			return true; ///ROOT CA TEST
		
		writeLog("Certificate is not Issed by 'B-Trust' ", 1, 5);
		if(Settings.verbose)
			System.out.println("[DEBUG] Certificate is not Issed by 'B-Trust' ");
		return false;
	}
	
	/**
	 * 
	 * @param certificate
	 * @return True if this certificate has 'Digital Signature' of false if not 
	 */
	public static boolean hasDigitalSignature(X509Certificate certificate){
		boolean hasDigitalSignature = false;
		boolean[] keyUsage = certificate.getKeyUsage();
		// Index 0 of the X.509 KeyUsage array is the digitalSignature bit; a certificate without
		// the extension has none.
		hasDigitalSignature = keyUsage != null && keyUsage[0];
		return hasDigitalSignature;
	}
	
	/**
	 * List files in a directory, excluding directories and files ending with the signed extension
	 * @param dirPath String
	 * @return A linked list of file paths
	 */
	public static LinkedList listDataFiles(String dirPath){
		// A null path yields null. A path that File.list cannot read, such as a plain file or a
		// missing directory, yields an empty list.
		LinkedList datafiles = new LinkedList();
		if(dirPath == null){
			return null;
		}
		File dir = new File(dirPath);
		
		String[] list = dir.list();
		if(list == null){
			return datafiles;
		}
		
		for (int i = 0; i < list.length; i++) {
			// Each entry is rebuilt as dirPath plus separator plus name. The isDirectory check and
			// the returned strings therefore resolve the same way dirPath does, relative or
			// absolute.
			list[i] = dirPath+File.separator+list[i];
			// Only the path is lowercased, so the configured signed extension must itself be
			// lowercase to exclude files.
			File item = new File(list[i]);
			//Exclude directories and already signed files
			if(!item.isDirectory() && !(list[i].toLowerCase().endsWith(Signer.config.getSignedExtension()))){
				datafiles.add(list[i]);
			}
		}
		
		return datafiles;
	}
	
	/**
	 * Read all lines that are not empty
	 * @param filePath - The path to the list of data (lines seperated by new line)
	 * @return a list of non empty lines or null if a non-existing filename is specified
	 */
	public static LinkedList readNonEmptyLines(String filePath){
		// A null or missing path yields null, so callers can tell "no file" apart from "file with
		// no usable lines", which gives an empty list.
		LinkedList lines = new LinkedList();
		if(filePath == null){
			return null;
		}
		File incomingFile = new File(filePath);
		if(!incomingFile.exists()){
			return null;
		}
		BufferedReader reader = null;
		try {
			reader = new BufferedReader (new FileReader (incomingFile));
			String line = null;
			//Read file line by line
			while (( line = reader.readLine()) != null)  {
				// Lines that contain only whitespace are dropped, but kept lines are added
				// untrimmed.
				if(!line.trim().equals("")){
					lines.add(line);
				}
			}
		} catch (IOException e) {
			// Lines collected before the I/O error stay in the list that is returned after
			// Settings.fail is called.
			writeLog(e.toString(), -1, 5);
			Settings.fail((short) 26, new String[]{filePath});
		}finally{
			if (reader != null){
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		
		return lines;
	}
	
	/**
	 * Displays a X509 Certificate
	 */
	public static void openCertificate(X509Certificate cert){
		FileOutputStream fos_cert;
		try {
			// The DER encoding is written to temp.cer in the working directory. Each call
			// overwrites that same file.
			String certTmpName = "temp.cer";
			fos_cert= new FileOutputStream(certTmpName);
			fos_cert.write(cert.getEncoded(), 0, cert.getEncoded().length);
			fos_cert.close();
			Runtime rt = Runtime.getRuntime();
			// The command is the path located by findDll, followed by the cryptext.dll entry point
			// and the temporary file name as arguments.
			OperationResult rundll32Dll = SignerUtil.findDll("rundll32.exe");
			String cmd = rundll32Dll.getMessage();
			cmd += " cryptext.dll,CryptExtOpenCER";
			// The process runs on its own; this method only starts it and two StreamLogger
			// instances on its output streams, then returns without waiting.
			Process pr = rt.exec(cmd+" "+certTmpName);
			StreamLogger errorGobbler = new StreamLogger(pr.getErrorStream(), null);
			StreamLogger outGobbler = new StreamLogger(pr.getInputStream(), null);
			
			errorGobbler.start();
			outGobbler.start();
		} catch (CertificateEncodingException e1) {
			writeLog(e1.toString(), -1, 5);
			e1.printStackTrace();
		} catch (FileNotFoundException e1) {
			writeLog(e1.toString(), -1, 5);
			e1.printStackTrace();
		} catch (IOException e1) {
			writeLog(e1.toString(), -1, 5);
			e1.printStackTrace();
		} catch (CertificateException e) {
			writeLog(e.toString(), -1, 5);
			e.printStackTrace();
		}
	}

	/**
	 * Writes the message to the log file.
	 * @param message
	 * @param logLevel -1 error, 0 warning, 1 info
	 */
	public static void log(String message, int logLevel){
		// Writes to the log file only; unlike logDebug, nothing is echoed to the console.
		writeLog(message, logLevel, 5);//Always log
	}

	/**
	 * Appends one line to the log file for the current day, creating the directory and the file
	 * when absent. The logMessageType must be -1, 0 or 1; any other value prints a console warning
	 * and writes nothing. retC limits retries after an IOException.
	 */
	private static void writeLog(String message, int logMessageType, int retC) {

		try{
			char sep=File.separatorChar;

			// The path is relative, so the log directory follows the process working directory.
			File dirLog=new File("."+sep+"log");

			if (!dirLog.exists())
			{
				boolean dirCreated=dirLog.mkdir();
				if (!dirCreated) // Cannot create log directory
				{
					// Directory creation failure is reported, but execution continues. The list
					// and file calls below then raise an IOException, which takes the retry path.
					Settings.fail((short) 29, new String[]{dirLog
							.getAbsolutePath()});
				}
			}

			File f=new File("."+sep+"log"+sep);
			Calendar fechaSistema=Calendar.getInstance();
			String[] strListFiles=f.list();
			// Calendar months start at 0, hence the +1, and no part is zero-padded. For example,
			// day 5 of month index 2 produces "_5.3." followed by the four-digit year.
			String strLogFileName="B-TrustSigner_"+fechaSistema.get(fechaSistema.DAY_OF_MONTH)+
					"."+(fechaSistema.get(fechaSistema.MONTH)+1)+"."+fechaSistema.get(fechaSistema.YEAR)+ ".log";
			boolean strLogFileNameExist=false;
			// The existing-file check ignores case, matching the case-insensitive file systems
			// this targets.
			for(String currFileName: strListFiles)
			{
				if (strLogFileName.equalsIgnoreCase(currFileName))
				{
					strLogFileNameExist=true;
					break;
				}
			}

			if (!strLogFileNameExist)
			{
				File logFile=new File("."+sep+"log"+sep,strLogFileName);
				logFile.createNewFile();
			}

			RandomAccessFile txtFile = new RandomAccessFile("."+sep+"log"+sep+strLogFileName, "rw");

			// Position of the file pointer in the last position
			txtFile.seek(txtFile.length());



			switch(logMessageType)
			{
			case -1: // ERROR_LOG
				// Each entry starts with Date.toString() of the moment the call began, then the
				// level tag and message, and ends with a single "\n".
				txtFile.write((fechaSistema.getTime()+"  :  "+" ERROR [ - 1 ] : "+message+"\n").getBytes());
				txtFile.close();
				break;

			case 1: // INFO_LOG
				txtFile.write((fechaSistema.getTime()+"  :  "+" INFO [ 1 ] : "+message+"\n").getBytes());	
				txtFile.close();	
				break;


			case 0: // WARNING_LOG
				txtFile.write((fechaSistema.getTime()+"  :  "+" WARNNING [ 0 ] : "+message+"\n").getBytes());
				txtFile.close();
				break;

			default:
				System.out.println("Invalid logMessageType!!!");
				break;
			}

		}catch (IOException ioe)
		{
			// With the usual retC of 5, the first failure decrements to 4 and retries. This
			// continues until a failure at retC 1 drops it to 0, giving up to five attempts in
			// total before the stack trace is printed.
			if(--retC>0)
			{
				writeLog(message,logMessageType, retC);
				return;
			}
			ioe.printStackTrace();
		}
	}


	/**
	 * Removes a leading and a trailing quotation mark
	 * @param val
	 * @return
	 */
	public static String stripQuotes(String val){
		// At most one quote is removed from each end. For example, "\"abc\"" becomes "abc", and a
		// lone "\"" becomes the empty string because the first strip already consumes it.
		if(val == null) return null;
		if(val.startsWith("\"")) val = val.substring(1);
		if(val.endsWith("\"")) val = val.substring(0, val.length()-1);
		return val;
	}
	
	/**
	 * Installs the Liquid look and feel through UIManager by class name, so it affects Swing
	 * components created afterwards. Any failure, including ExceptionInInitializerError, is
	 * swallowed, and the application keeps the current look and feel.
	 */
	public static void applyLiquidLookAndFeel() {
		try {
			UIManager.setLookAndFeel("com.birosoft.liquid.LiquidLookAndFeel");
			LiquidLookAndFeel.setLiquidDecorations(true);
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		} catch (InstantiationException e1) {
			e1.printStackTrace();
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		} catch (UnsupportedLookAndFeelException e1) {
			e1.printStackTrace();
		} catch (ExceptionInInitializerError e1) {
			// ignored
		}
	}
	

	/**
	 * Same file entry as log, and also printed to standard output with a "[DEBUG] " prefix when
	 * Settings.verbose is on.
	 */
	public static void logDebug(String msg, int logLevel) {
		writeLog(msg, logLevel, 5);
		if(Settings.verbose)
			System.out.println("[DEBUG] " + msg);
	}

	/**
	 * The exception message and then each stack frame are written as separate ERROR entries. Each
	 * entry reopens and closes the daily log file, so a deep trace costs one file open per frame.
	 */
	public static void logException(Exception e) {
		StackTraceElement[] stackTrace = e.getStackTrace();
		writeLog(e.getMessage(), -1, 5);
		for (StackTraceElement traceElement : stackTrace)
			writeLog(traceElement.toString(), -1, 5);
		e.printStackTrace();
	}
	
	/**
	 * Splits the input into consecutive ciphertext blocks the size of the RSA modulus and decrypts
	 * each with PKCS#1 padding. The plaintexts are concatenated in order. The public key is used
	 * only to learn the block size, and the private key performs the decryption. Any cryptographic
	 * or I/O exception is logged, and the method returns null.
	 */
	public static byte[] decryptBlocks(PublicKey pubKey, PrivateKey privKey, byte[] encryptedData)
    {
		byte decryptedData[] = null;

    	try{
    		// For a 2048-bit key this is 256, so 512 bytes of input are read as two blocks.
    		int nLen = cipherOutputSize((RSAPublicKey) pubKey, 1);

    		// Input that is not a whole number of blocks is rejected with null before any
    		// decryption.
    		if(encryptedData.length % nLen != 0)
        		return null;        	

    		ByteArrayOutputStream decryptOut = new ByteArrayOutputStream();
    		ByteArrayInputStream decryptIn = new ByteArrayInputStream(encryptedData);
    		Cipher aRsaCipher = null;
 
    		
            for(int i=0; i < encryptedData.length / nLen; i++)
            {
            	byte inputData[] = new byte[nLen];
            	decryptIn.read(inputData);
            	        	
            	// A fresh Cipher is created and initialised for every block, so no state carries
            	// over between blocks.
            	aRsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            	aRsaCipher.init(Cipher.DECRYPT_MODE, privKey);
            	// PKCS#1 v1.5 plaintext is at most modulus length minus 11 bytes, so nLen + 1
            	// always leaves room. Only decryptedLength bytes are copied out.
            	byte decryptedBlock[] = new byte[nLen + 1];
            	int decryptedLength = aRsaCipher.doFinal(inputData,0,inputData.length,decryptedBlock);
            	decryptOut.write(decryptedBlock,0,decryptedLength);            	
            }
            decryptOut.close();
            decryptedData = decryptOut.toByteArray();       
    	}catch (BadPaddingException e) {
    		logException(e);
		} catch (NoSuchAlgorithmException e) {
			logException(e);
		} catch (IllegalBlockSizeException e) {
			logException(e);
		} catch (InvalidKeyException e) {
			logException(e);
		} catch (NoSuchPaddingException e) {
			logException(e);
		} catch (ShortBufferException e) {
			logException(e);
		} catch (IOException e) {
           	logException(e);
		}

        return decryptedData;
    }
	
	/**
	 * Returns the RSA modulus length in bytes by asking an encrypting cipher for the output size
	 * of a one-byte input, since RSA always emits one modulus-sized block. The type argument does
	 * not affect the result.
	 */
	private static int cipherOutputSize(RSAPublicKey key, int type)
    {
        try
        {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.ENCRYPT_MODE, key);
            return c.getOutputSize(1);
        }
        catch (InvalidKeyException e1)
        {
        	logException(e1);
        }
        catch (NoSuchAlgorithmException e1)
        {
        	logException(e1);
        }
        catch (NoSuchPaddingException e1)
        {
        	logException(e1);
        }
        // Reached only after a logged exception; a zero block size then reaches the modulo in
        // decryptBlocks.
        return 0;
    }
	

	/**
	 * Returns the string unchanged if it contains only hex digits. Otherwise
	 * returns the hex encoding of the string's bytes.
	 * @param nonHex String
	 * @return String
	 */
	public static String normalizeHex(String nonHex) {
		// The check ignores case, so "0aF3" is returned exactly as given.
		String hex = nonHex,
			hexchars = "0123456789abcdef";
		boolean isHex = true;
		for (int i = 0; i < hex.length(); i++) {
			String c = hex.substring(i, i + 1).toLowerCase();
			int pos = hexchars.indexOf(c);
			if (pos < 0) {
				isHex = false;
				break;
			}
		}
		
		// A single non-hex character switches to encoding the whole string. It is encoded with the
		// platform default charset through toHex, with spaces removed, so "zz" becomes "7A7A" in
		// uppercase.
		if (!isHex)
			hex = toHex(hex.getBytes()).replace(" ", "");
		
		return hex;
	}
}
