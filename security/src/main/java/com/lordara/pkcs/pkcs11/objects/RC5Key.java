package com.lordara.pkcs.pkcs11.objects;

import com.lordara.pkcs.pkcs11.PKCS11;
import com.lordara.pkcs.pkcs11.PKCS11Exception;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Vector;

import javax.crypto.spec.SecretKeySpec;

/**
 * The RC5Key class represents an RC5 secret key object.
 */
public class RC5Key extends SecretKey {

    /** value implements the CKA_VALUE attribute. */
    protected ByteArrayAttribute value;
    /** len implements the CKA_VALUE_LEN attribute. */
    protected LongAttribute len;

    public RC5Key() {
        super();
        setKeyType(CKK_RC5);
        value = new ByteArrayAttribute(CKA_VALUE);
        len = new LongAttribute(CKA_VALUE_LEN);
    }

    protected RC5Key(PKCS11 module, long sid, long hObject)
            throws PKCS11Exception {
        super(module, sid, hObject);
        setKeyType(CKK_RC5);
        value = new ByteArrayAttribute(CKA_VALUE);
        len = new LongAttribute(CKA_VALUE_LEN);
        // Both attributes are created above before they are filled from the object handle.
        getAttributeValue(module, sid, hObject, value);
        getAttributeValue(module, sid, hObject, len);
    }

    public RC5Key(javax.crypto.SecretKey key) throws InvalidKeyException {
        this();
        // A key whose encoding setValue rejects makes this constructor throw InvalidKeyException.
        // The value is set before the length flag is cleared.
        setValue(key.getEncoded());
        // Only present attributes go into the template, so this keeps CKA_VALUE_LEN out. The
        // length follows from the value bytes.
        len.setPresent(false);
    }

    /**
     * Returns the Value attribute of this object.
     * 
     * @return An attribute containing the key value.
     * @see #setValue
     */
    public ByteArrayAttribute getValue() {
        return (value);
    }

    /**
     * Returns the Len attribute of this object.
     * 
     * @return An attribute containing the key length.
     * @see #setLen
     */
    public LongAttribute getLen() {
        return (len);
    }

    /**
     * Set the Value attribute of this object.
     * 
     * @param b
     *            A byte array used to set the key value.
     * @exception InvalidKeyException
     *                If key is invalid (key length out of range)
     * @see #getValue
     */
    public void setValue(byte[] b) throws InvalidKeyException {
        if (b.length < 0 || b.length > 255) {
            throw new InvalidKeyException();
        }
        value.setBytes(b);
    }

    /**
     * Set the Len attribute of this object.
     * 
     * @param l
     *            A long that sets the key length.
     * @see #getLen
     */
    public void setLen(long l) {
        // No range check is made here; the value is stored as given.
        len.setLongValue(l);
    }

    /**
     * Adds to the superclass list. Attributes not marked present are left out rather than sent
     * empty.
     */
    public Vector getCkAttributes() {
        Vector ret = super.getCkAttributes();
        if (value.isPresent()) {
            ret.addElement(value.getCkAttribute());
        }
        if (len.isPresent()) {
            ret.addElement(len.getCkAttribute());
        }
        return (ret);
    }

    /**
     * Reads the key's attributes from the token. A failed read throws PKCS11Exception.
     */
    public static PKCS11Object getInstance(PKCS11 mod, long sid, long obj)
            throws PKCS11Exception {
        return new RC5Key(mod, sid, obj);
    }

    /**
     * Returns a Java <code>SecretKey</code> from the given key object.
     * 
     * @return a RC5 <code>SecretKey</code> as <code>javax.crypto.SecretKey</code> object
     * 
     * @exception NoSuchAlgorithmException
     *                If algorithm is not available
     * @exception InvalidKeyException
     *                If key is invalid
     * @exception InvalidKeySpecException
     *                If the key specification cannot be used.
     */
    public javax.crypto.SecretKey getAsSecretKey()
            throws InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException {

        // Without CKA_VALUE there are no key bytes to wrap, so conversion fails.
        if (!value.isPresent()) {
            throw new InvalidKeyException("Can't convert to javax.crypto.SecretKey");
        }
        byte[] v = value.getBytes();
        return new SecretKeySpec(v, "RC5");
    }

}
