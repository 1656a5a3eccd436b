/*
 * Holds an outcome as a success flag plus a message. Both are set only by the constructor and read
 * back through the getters.
 */
package org.milerex.pkcs7signer;

public final class OperationResult
{
    private boolean success;
    private String message;
    
    public OperationResult(boolean success, String message)
    {
        this.success = success;
        this.message = message;
    }
    
    public final boolean getSuccess()
    {
        return this.success;
    }

    public final String getMessage()
    {
        return this.message;
    }
}
