package com.lordara.pkcs.pkcs11.objects;

import com.lordara.pkcs.pkcs11.PKCS11;
import com.lordara.pkcs.pkcs11.PKCS11Exception;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Vector;

import javax.crypto.spec.SecretKeySpec;

/**
 * Represents a PKCS#11 Generic Secret Key.
 */
public class GenericSecretKey extends SecretKey 
{
    protected ByteArrayAttribute value;  // CKA_VALUE
    protected LongAttribute len;         // CKA_VALUE_LEN

    /** Create a new empty object. The contained key type is set to
     * CKK_GENERIC_SECRET.
     */
    public GenericSecretKey()
    {
        super();
        setKeyType(CKK_GENERIC_SECRET);
        value = new ByteArrayAttribute(CKA_VALUE);
        len = new LongAttribute(CKA_VALUE_LEN);
    }

    protected GenericSecretKey(PKCS11 module, 
                               long session, long object)
        throws PKCS11Exception
    {
        super(module, session, object);
        setKeyType(CKK_GENERIC_SECRET);
        value = new ByteArrayAttribute(CKA_VALUE);
        len = new LongAttribute(CKA_VALUE_LEN);
        getAttributeValue(module, session, object, value);
        getAttributeValue(module, session, object, len);
    }


    public GenericSecretKey(javax.crypto.SecretKey key)
        throws InvalidKeyException
    {
        this();
        value.setBytes(key.getEncoded());
        len.setPresent(false);
    }

    /** key value */
    public ByteArrayAttribute getValue() 
    {
        return value;
    }

    /** length in bytes of key value */
    public LongAttribute getLen()
    {
        return len;
    }

    /** sets value of key */
    public void setValue(byte[] bytes)
    {
        value.setBytes(bytes);
    }

    /** sets length of key */
    public void setLen(long length)
    {
        len.setLongValue(length);
    }

    /** Returns a vector of CK_Attributes which representing the
     * current state of the object. 
     */
    public Vector getCkAttributes()
    {
        Vector ret = super.getCkAttributes();        
        if (value.isPresent())
            ret.addElement(value.getCkAttribute());
        if (len.isPresent())
            ret.addElement(len.getCkAttribute());
        return ret;
    }

    /**  returns PKCS11Object for a generic secret key object
     * @param mod - PKCS11 module to use to create the object
     * @param session - current session with the token
     * @param object - hobject for the instance
     */
    public static PKCS11Object getInstance(PKCS11 mod, 
                                            long session, long object)
        throws PKCS11Exception
    {
        return (PKCS11Object)new GenericSecretKey(mod, session, object);
    }

    /** Return this object as an object from javax.crypto.SecretKey
     */
    public javax.crypto.SecretKey getAsSecretKey()
        throws InvalidKeyException, NoSuchAlgorithmException,
        InvalidKeySpecException
    {
        if (!value.isPresent())
            throw new InvalidKeyException("Can't convert to javax.crypto.SecretKey");

        byte[] v = value.getBytes();

        return new SecretKeySpec(v, "GENERIC");
    }

}
