/*
 * Bundles the private key, certificate and optional security provider needed to sign. All three
 * are set once by a constructor and only read afterwards through the getters.
 */
package org.milerex.pkcs7signer;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;

public final class SigningCredentials
{
    private PrivateKey privateKey;
    private X509Certificate certificate;
    /**
     * Null when built with the two-argument constructor. The three-argument constructor stores
     * whatever is passed, null included, so getProvider can return null either way.
     */
    private Provider provider;
    
    //Constructor
    public SigningCredentials(PrivateKey privateKey, X509Certificate certificate)
    {
        this.privateKey = privateKey;
        this.certificate = certificate;
        this.provider = null;
    }
    
    public SigningCredentials(PrivateKey privateKey, X509Certificate certificate, 
            Provider provider)
    {
        this.privateKey = privateKey;
        this.certificate = certificate;
        this.provider = provider;
    }
    
    public final PrivateKey getPrivateKey()
    {
        return this.privateKey;
    }
    
    public final X509Certificate getCertificate()
    {
        return this.certificate;
    }
    
    public final Provider getProvider()
    {
        return this.provider;
    }        
}
