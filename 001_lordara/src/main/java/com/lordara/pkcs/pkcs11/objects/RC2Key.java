package com.lordara.pkcs.pkcs11.objects;

import com.lordara.pkcs.pkcs11.PKCS11;
import com.lordara.pkcs.pkcs11.PKCS11Exception;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Vector;

import javax.crypto.spec.SecretKeySpec;

public class RC2Key extends SecretKey {
    protected ByteArrayAttribute value;
    protected LongAttribute len;

    public RC2Key() {
        setKeyType(17L);                                        // CKK_RC2
        value           = new ByteArrayAttribute(17L);          // CKA_VALUE
        len             = new LongAttribute(353L);              // CKA_VALUE_LEN
    }

    protected RC2Key(PKCS11 module, long sid, long object) throws PKCS11Exception
    {
        super(module, sid, object);
        setKeyType(17L);
        value           = new ByteArrayAttribute(17L);
        len             = new LongAttribute(353L);
        PKCS11Object.getAttributeValue(module, sid, object, value);
        PKCS11Object.getAttributeValue(module, sid, object, len);
    }

    public RC2Key(javax.crypto.SecretKey key) throws InvalidKeyException
    {
        this();
        setValue(key.getEncoded());
        len.setPresent(false);
    }

    public ByteArrayAttribute getValue() {
        return value;
    }

    public LongAttribute getLen() {
        return len;
    }
    
    public void setValue(byte[] b) throws InvalidKeyException
    {
        if (b.length > 0 && b.length <= 128)
            value.setBytes(b);
        else
            throw new InvalidKeyException();
    }

    public void setLen(long l) {
        len.setLongValue(l);
    }
    
    public Vector getCkAttributes() {
        Vector ret = super.getCkAttributes();

        if (value.isPresent())
            ret.addElement(value.getCkAttribute());

	if (len.isPresent())
	  ret.addElement(len.getCkAttribute());

        return ret;
    }    

    public static PKCS11Object getInstance(PKCS11 mod, long sid, long obj)
        throws PKCS11Exception
    {
        return new RC2Key(mod, sid, obj);
    }

    public javax.crypto.SecretKey getAsSecretKey()
        throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException
    {
        if (!value.isPresent())
            throw new InvalidKeyException("Can't convert to javax.crypto.SecretKey");
        
        byte[] v = value.getBytes();
        
        return new SecretKeySpec(v, "RC2");
    }

}
