package org.milerex.pkcs7signer;

public final class TimestampServer 
{
	  private String url;

      public TimestampServer() {

      }
      
      public final String getUrl() {
            return this.url;
      }
      
      public final void setUrl(String value) {
            this.url = value;
      }
}
