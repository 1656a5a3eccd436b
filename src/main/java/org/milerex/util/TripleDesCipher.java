package org.milerex.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import java.util.Base64;

/**
 * <p>
 * Simple Triple DES cipher with a fixed key; encrypted values are Base64 encoded.</p>
 */
public final class TripleDesCipher {
	
	 // 24-byte Triple DES key (placeholder)
	 private static final byte[] keyBytes =
     {      (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00 };
	 
	 // Triple DES key specification
	 private static SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "DESede");
	 
	 /**
	  * 
	  * @param inputStr
	  * @return the Base64 encoded cipher text, or null on failure
	  */
	 public static String encrypt(String inputStr)
	 {
		 byte[] inputBytes1 = inputStr.getBytes();
		 String outputStr = null;
		 
    	try {
			Cipher DesEdeCipher = Cipher.getInstance("DESede");
    		
    		//Encrypt the Cleartext
    		DesEdeCipher.init(Cipher.ENCRYPT_MODE, keySpec);
    		byte[] outputBytes1 = DesEdeCipher.doFinal(inputBytes1);

    		outputStr = Base64.getEncoder().encodeToString(outputBytes1);
		} catch (Exception e) { e.printStackTrace(); }

		return outputStr;
	 }
	 
	 /**
	  * 
	  * @param cipherText
	  * @return the decrypted text, or an empty string on failure
	  */
	 public static String decrypt(String cipherText)
	 {
		 String decrypted = "";
		 try {
			 byte[] encrypted = Base64.getMimeDecoder().decode(cipherText);
			 Cipher cipher = Cipher.getInstance("DESede");
			 cipher.init(Cipher.DECRYPT_MODE, keySpec);
			 byte[] decryptedBytes = cipher.doFinal(encrypted);
			 decrypted = new String(decryptedBytes);
		 } catch (Exception e) {}
		 return decrypted;
	 }
}
