package com.lordara.pkcs.pkcs11.objects;

/**
 * PKCS11KeyPair is a simple holder for a public key and its
 * matching private key.
 */
public class PKCS11KeyPair 
{
    protected PrivateKey privKey;
    protected PublicKey pubKey;

    /**
     *@param pub The public part of the key pair
     *@param priv The private part of the key pair
     */
    public PKCS11KeyPair(PublicKey pub, PrivateKey priv)
    {
	// Nothing checks that the keys belong together or are non-null.
	privKey = priv;
	pubKey = pub;
    }

    /**
     *@return the private part of the key pair
     */
    public PrivateKey getPrivateKey()
    {
	return privKey;
    }

    /**
     *@return the public part of the key pair
     */
    public PublicKey getPublicKey()
    {
	return pubKey;
    }
    
    /**
     * Each half can be replaced alone; keeping the pair matched is up to the caller.
     */
    public void setPrivateKey(PrivateKey priv) {
	this.privKey = priv;
    }

    public void setPublicKey(PublicKey pub) {
	this.pubKey = pub;
    }
}
