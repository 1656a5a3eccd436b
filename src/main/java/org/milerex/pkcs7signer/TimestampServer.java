/*
 * Mutable holder for one status text string, which stays null until setStatusText is called.
 */
package org.milerex.pkcs7signer;

public final class TimestampServer 
{
	  private String statusText;

      public TimestampServer() {

      }
      
      public final String getStatusText() {
            return this.statusText;
      }
      
      public final void setStatusText(String value) {
            this.statusText = value;
      }
}
