package org.milerex.pkcs7signer;

import org.bouncycastle.cms.CMSSignedData;

public final class SignedDataEntry 
{
	private int index;
	private CMSSignedData signedData;
	   
	public SignedDataEntry(int index, CMSSignedData signedData) {
	     this.index = index;
	     this.signedData = signedData;
	}
	    
	public final int getIndex() {
		return this.index;
	}
	    
	public final CMSSignedData getSignedData() {
		return this.signedData;
	}
}
