/*
 * Holds an integer status together with a Bouncy Castle CMSSignedData object. The constructor sets
 * both, and after that they are only read through the getters.
 */
package org.milerex.pkcs7signer;

import org.bouncycastle.cms.CMSSignedData;

public final class SignedDataEntry 
{
	private int status;
	private CMSSignedData signedData;
	   
	public SignedDataEntry(int status, CMSSignedData signedData) {
	     this.status = status;
	     this.signedData = signedData;
	}
	    
	public final int getStatus() {
		return this.status;
	}
	    
	public final CMSSignedData getSignedData() {
		return this.signedData;
	}
}
