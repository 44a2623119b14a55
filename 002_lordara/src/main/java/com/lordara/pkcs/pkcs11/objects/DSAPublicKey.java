package com.lordara.pkcs.pkcs11.objects;

import com.lordara.pkcs.pkcs11.PKCS11;
import com.lordara.pkcs.pkcs11.PKCS11Exception;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Vector;

/**
 * Represents a PKCS#11 DSA Public Key.
 */
public class DSAPublicKey extends PublicKey 
{
    protected ByteArrayAttribute p; // CKA_PRIME
    protected ByteArrayAttribute q; // CKA_SUBPRIME
    protected ByteArrayAttribute g; // CKA_BASE
    protected ByteArrayAttribute y; // CKA_VALUE

    /** Create a new empty object.
     */
    public DSAPublicKey()
    {
        super();
        setKeyType(CKK_DSA);
        p = new ByteArrayAttribute(CKA_PRIME);
        q = new ByteArrayAttribute(CKA_SUBPRIME);
        g = new ByteArrayAttribute(CKA_BASE);
        y = new ByteArrayAttribute(CKA_VALUE);
    }

    protected DSAPublicKey(PKCS11 module, 
                                   long session, long object)
        throws PKCS11Exception
    {
        super(module, session, object);
        setKeyType(CKK_DSA);
        p = new ByteArrayAttribute(CKA_PRIME);
        q = new ByteArrayAttribute(CKA_SUBPRIME);
        g = new ByteArrayAttribute(CKA_BASE);
        y = new ByteArrayAttribute(CKA_VALUE);
        getAttributeValue(module, session, object, p);
        getAttributeValue(module, session, object, q);
        getAttributeValue(module, session, object, g);
        getAttributeValue(module, session, object, y);
    }

    public DSAPublicKey(java.security.PublicKey pubKey)
        throws InvalidKeyException
    {
        super();
        if (!(pubKey instanceof java.security.interfaces.DSAPublicKey))
            throw new InvalidKeyException("Not DSA PublicKey");
        java.security.interfaces.DSAPublicKey dsaKey = 
            (java.security.interfaces.DSAPublicKey)pubKey;
        setKeyType(CKK_DSA);
        DSAParams params = dsaKey.getParams();
        p = new ByteArrayAttribute(CKA_PRIME);
        p.setBigInteger(params.getP());
        q = new ByteArrayAttribute(CKA_SUBPRIME);
        q.setBigInteger(params.getQ());
        g = new ByteArrayAttribute(CKA_BASE);
        g.setBigInteger(params.getG());
        y = new ByteArrayAttribute(CKA_VALUE);
        y.setBigInteger(dsaKey.getY());
    }

    /** This method gets the key prime.
     * @return - the prime
     */
    public ByteArrayAttribute getPrime() 
    {
        return p;
    }

    /** This method gets the key sub prime.
     * @return - the sub prime
     */
    public ByteArrayAttribute getSubPrime() 
    {
        return q;
    }
    
    /** This method gets the key base.
     * @return - the base
     */
    public ByteArrayAttribute getBase() 
    {
        return g;
    }
    
    /** This method gets the key value.
     * @return - the key value
     */
    public ByteArrayAttribute getValue() 
    {
        return y;
    }

    /** This method set the DSA p value.
     * @param - val The value to be set for prime
     */
    public void setPrime(BigInteger val)
    {
        this.p.setBigInteger(val);
    }

    /** This method set the DSA q value.
     * @param - val The value to be set for sub prime
     */
    public void setSubPrime(BigInteger val)
    {
        this.q.setBigInteger(val);
    }
    
    /** This method set the DSA g value.
     * @param - val The value to be set for base
     */
    public void setBase(BigInteger val)
    {
        this.g.setBigInteger(val);
    }
    
    /** This method set the DSA y value.
     * @param - val The value to be set for value
     */
    public void setValue(BigInteger val)
    {
        this.y.setBigInteger(val);
    }

    /** Returns a vector of CK_Attributes which representing the
     * current state of the object. 
     */
    public Vector getCkAttributes()
    {
        Vector ret = super.getCkAttributes();
        if (p.isPresent())
            ret.addElement(p.getCkAttribute());
        if (q.isPresent())
            ret.addElement(q.getCkAttribute());
        if (g.isPresent())
            ret.addElement(g.getCkAttribute());
        if (y.isPresent())
            ret.addElement(y.getCkAttribute());
        return ret;
    }

    /** returns PKCS11Object for a public key
     * @param - mod - PKCS11 module to use to create the object
     * @param - session - current session with the token
     * @param - object - hobject for the instance
     */
    public static PKCS11Object getInstance(PKCS11 mod, 
                                            long session, long object)
        throws PKCS11Exception
    {
        return (PKCS11Object)new DSAPublicKey(mod, session, object);
    }

    /** Return this object as an object from java.security.PublicKey
     */
    public java.security.PublicKey getAsPublicKey() 
        throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException
    {
        if (!p.isPresent() || !q.isPresent() || !g.isPresent() ||
            !y.isPresent()) throw new InvalidKeyException("Can't convert to java.security.PublicKey");

        BigInteger p_ = p.getBigInteger();
        BigInteger q_ = q.getBigInteger();
        BigInteger g_ = g.getBigInteger();
        BigInteger y_ = y.getBigInteger();

        DSAPublicKeySpec spec = new DSAPublicKeySpec(y_, p_, q_, g_);
        
        try {
            KeyFactory kf = KeyFactory.getInstance("DSA", "Lordara");
            return kf.generatePublic(spec);
        }
        catch (NoSuchProviderException ex) {
            throw new NoSuchAlgorithmException(ex.getMessage());
        }
    }
}
