package com.lordara.pkcs.pkcs11.objects;

import com.lordara.pkcs.pkcs11.PKCS11;
import com.lordara.pkcs.pkcs11.PKCS11Exception;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;
import java.util.Vector;

/**
 * Represents a PKCS#11 DSA Private Key.
 */
public class DSAPrivateKey extends PrivateKey 
{
    protected ByteArrayAttribute p;   // CKA_PRIME
    protected ByteArrayAttribute q;   // CKA_SUBPRIME
    protected ByteArrayAttribute g;   // CKA_BASE
    protected ByteArrayAttribute x;   // CKA_VALUE

    /** Create a new empty object.
     */
    public DSAPrivateKey()
    {
        super();
        setKeyType(CKK_DSA);
        p = new ByteArrayAttribute(CKA_PRIME);
        q = new ByteArrayAttribute(CKA_SUBPRIME);
        g = new ByteArrayAttribute(CKA_BASE);
        x = new ByteArrayAttribute(CKA_VALUE);
    }

    protected DSAPrivateKey(PKCS11 module, 
                                   long session, long object)
        throws PKCS11Exception
    {
        super(module, session, object);
        setKeyType(CKK_DSA);
        p = new ByteArrayAttribute(CKA_PRIME);
        q = new ByteArrayAttribute(CKA_SUBPRIME);
        g = new ByteArrayAttribute(CKA_BASE);
        x = new ByteArrayAttribute(CKA_VALUE);
        getAttributeValue(module, session, object, p);
        getAttributeValue(module, session, object, q);
        getAttributeValue(module, session, object, g);
        getAttributeValue(module, session, object, x);
    }

    public DSAPrivateKey(java.security.interfaces.DSAPrivateKey privKey)
    {
        super();
        setKeyType(CKK_DSA);

        DSAParams params = privKey.getParams();
        p = new ByteArrayAttribute(CKA_PRIME);
        p.setBigInteger(params.getP());
        q = new ByteArrayAttribute(CKA_SUBPRIME);
        q.setBigInteger(params.getQ());
        g = new ByteArrayAttribute(CKA_BASE);
        g.setBigInteger(params.getG());
        x = new ByteArrayAttribute(CKA_VALUE);
        x.setBigInteger(privKey.getX());
    }

    /**
     * This method gets the key prime.
     * @return the prime
     */
    public ByteArrayAttribute getPrime() 
    {
        return p;
    }

    /**
     * This method gets the key sub prime
     * @return the sub prime
     */
    public ByteArrayAttribute getSubPrime() 
    {
        return q;
    }

    /**
     * This method gets the key base
     * @return the base
     */
    public ByteArrayAttribute getBase() 
    {
        return g;
    }
    
    /**
     * This method gets the key value
     * @return the key value
     */
    public ByteArrayAttribute getValue() 
    {
        return x;
    }

    /**
     * This method set the DSA p value
     * @param val The value to be set for prime
     */
    public void setPrime(BigInteger val)
    {
        this.p.setBigInteger(val);
    }

    /**
     * This method set the DSA q value
     * @param val The value to be set for sub prime
     */
    public void setSubPrime(BigInteger val)
    {
        this.q.setBigInteger(val);
    }
    
    /**
     * This method set the DSA g value
     * @param val The value to be set for base
     */
    public void setBase(BigInteger val)
    {
        this.g.setBigInteger(val);
    }
    
    /**
     * This method set the DSA x value
     * @param val The value to be set for value
     */
    public void setValue(BigInteger val)
    {
        this.x.setBigInteger(val);
    }

    /** Returns a vector of CK_Attributes which representing the
     *  current state of the object. 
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
        if (x.isPresent())
            ret.addElement(x.getCkAttribute());
        return ret;
    }

    /** returns PKCS11Object for a private key
     * @param mod - PKCS11 module to use to create the object
     * @param session - current session with the token
     * @param object - hobject for the instance
     */
    public static PKCS11Object getInstance(PKCS11 mod, 
                                            long session, long object)
        throws PKCS11Exception
    {
        return (PKCS11Object)new DSAPrivateKey(mod, session, object);
    }
}
