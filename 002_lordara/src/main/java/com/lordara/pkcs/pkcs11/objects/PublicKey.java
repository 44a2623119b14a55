package com.lordara.pkcs.pkcs11.objects;

import com.lordara.asn1.ASN1Exception;
import com.lordara.pkcs.pkcs11.PKCS11;
import com.lordara.pkcs.pkcs11.PKCS11Exception;
import com.lordara.pkcs.pkcs11.data.CK_ATTRIBUTE;
import com.lordara.x509.extensions.SubjectKeyIdentifier;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.Vector;

/**
 * The PublicKey class is the superclass of all PKCS#11 public key classes and
 * as such defines attributes which are applicable to all public keys.
 */
public class PublicKey extends Key {

    /** The subject implements the CKA_SUBJECT attribute. */
    protected ByteArrayAttribute subject;
    /** The encrypt implements the CKA_ENCRYPT attribute. */
    protected BooleanAttribute encrypt;
    /** The verify implements the CKA_VERIFY attribute. */
    protected BooleanAttribute verify;
    /** The verify_recover implements the CKA_VERIFY_RECOVER attribute. */
    protected BooleanAttribute verify_recover;
    /** The wrap implements the CKA_WRAP attribute. */
    protected BooleanAttribute wrap;

    /**
     * Constructs a new PublicKey. If you create a new instance (not received
     * from module.C_GetAttributeValue()) then define attribute values with
     * their setXxx() functions.
     */
    public PublicKey() {
        super();
        setObjectClass(CKO_PUBLIC_KEY);

        subject = new ByteArrayAttribute(CKA_SUBJECT);
        encrypt = new BooleanAttribute(CKA_ENCRYPT);
        verify = new BooleanAttribute(CKA_VERIFY);
        verify_recover = new BooleanAttribute(CKA_VERIFY_RECOVER);
        wrap = new BooleanAttribute(CKA_WRAP);
    }

    protected PublicKey(PKCS11 module, long sid, long hObject)
            throws PKCS11Exception {
        super(module, sid, hObject);
        setObjectClass(CKO_PUBLIC_KEY);
        subject = new ByteArrayAttribute(CKA_SUBJECT);
        encrypt = new BooleanAttribute(CKA_ENCRYPT);
        verify = new BooleanAttribute(CKA_VERIFY);
        verify_recover = new BooleanAttribute(CKA_VERIFY_RECOVER);
        wrap = new BooleanAttribute(CKA_WRAP);

        PKCS11Object.getAttributeValue(module, sid, hObject, subject);
        PKCS11Object.getAttributeValue(module, sid, hObject, encrypt);
        PKCS11Object.getAttributeValue(module, sid, hObject, verify);
        PKCS11Object.getAttributeValue(module, sid, hObject, verify_recover);
        PKCS11Object.getAttributeValue(module, sid, hObject, wrap);
    }

    /**
     * Returns the Subject attribute.
     * 
     * @return An attribute containing the subject.
     * @see #setSubject
     */
    public ByteArrayAttribute getSubject() {
        return (subject);
    }

    /**
     * Returns the Encrypt attribute.
     * 
     * @return An attribute containing the state of encrypt.
     * @see #setEncrypt
     */
    public BooleanAttribute usageEncrypt() {
        return (encrypt);
    }

    /**
     * Returns the Verify attribute.
     * 
     * @return An attribute containing the state of verify.
     * @see #setVerify
     */
    public BooleanAttribute usageVerify() {
        return (verify);
    }

    /**
     * Returns the Verify Recover attribute.
     * 
     * @return An attribute containing the state of verify recover.
     * @see #setVerifyRecover
     */
    public BooleanAttribute usageVerifyRecover() {
        return (verify_recover);
    }

    /**
     * Returns the Wrap attribute.
     * 
     * @return An attribute containing the state of wrap.
     * @see #setWrap
     */
    public BooleanAttribute usageWrap() {
        return (wrap);
    }

    /**
     * Set the Subject attribute.
     * 
     * @param name
     *            A byte array used to set the subject.
     * @see #getSubject
     */
    public void setSubject(byte[] name) {
        subject.setBytes(name);
    }

    /**
     * Set the Encrypt attribute.
     * 
     * @param flag
     *            Should the object be used to encrypt?
     * @see #usageEncrypt
     */
    public void setEncrypt(boolean flag) {
        encrypt.setBooleanValue(flag);
    }

    /**
     * Set the Verify attribute.
     * 
     * @param flag
     *            Should the object be used to verify data?
     * @see #usageVerify
     */
    public void setVerify(boolean flag) {
        verify.setBooleanValue(flag);
    }

    /**
     * Set the VerifyRecover attribute.
     * 
     * @param flag
     *            Should the object be used to recover data?
     * @see #usageVerifyRecover
     */
    public void setVerifyRecover(boolean flag) {
        verify_recover.setBooleanValue(flag);
    }

    /**
     * Set the Wrap attribute.
     * 
     * @param flag
     *            Should the object be used to wrap keys?
     * @see #usageWrap
     */
    public void setWrap(boolean flag) {
        wrap.setBooleanValue(flag);
    }

    public Vector getCkAttributes() {
        Vector ret = super.getCkAttributes();
        if (subject.isPresent()) {
            ret.addElement(subject.getCkAttribute());
        }
        if (encrypt.isPresent()) {
            ret.addElement(encrypt.getCkAttribute());
        }
        if (verify.isPresent()) {
            ret.addElement(verify.getCkAttribute());
        }
        if (verify_recover.isPresent()) {
            ret.addElement(verify_recover.getCkAttribute());
        }
        if (wrap.isPresent()) {
            ret.addElement(wrap.getCkAttribute());
        }

        return (ret);
    }

    public static PKCS11Object getInstance(java.security.PublicKey pubKey)
            throws PKCS11Exception {
        PublicKey key = null;
        if (pubKey instanceof java.security.interfaces.RSAPublicKey) {
            try {
                key = new RSAPublicKey(pubKey);
            } catch (InvalidKeyException ex) {
                throw new PKCS11Exception("Invalid RSA Public Key : "
                        + ex.getMessage());
            }
        } else if (pubKey instanceof java.security.interfaces.DSAPublicKey) {
            try {
                key = new DSAPublicKey(pubKey);
            } catch (InvalidKeyException ex) {
                throw new PKCS11Exception("Invalid DSA Public Key : "
                        + ex.getMessage());
            }
        } else if (pubKey instanceof javax.crypto.interfaces.DHPublicKey) {
            try {
                key = new DHPublicKey(pubKey);
            } catch (InvalidKeyException ex) {
                throw new PKCS11Exception("Invalid DH Public Key : "
                        + ex.getMessage());
            }
        } else {
            throw new PKCS11Exception("Unsupported Key Type : "
                    + pubKey.getClass());
        }

        SubjectKeyIdentifier skid = null;
        try {
            skid = new SubjectKeyIdentifier(pubKey);
        } catch (Exception e) {
            throw new PKCS11Exception(e.toString());
        }
        key.setKeyID(skid.getKID());

        key.setVerify(true);
        key.setVerifyRecover(true);
        key.setWrap(true);
        key.setEncrypt(true);
        key.setCanDerive(true);

        return key;
    }

    public static PublicKey getInstance(X509Certificate cert)
            throws InvalidKeyException {
        java.security.PublicKey pubKey = cert.getPublicKey();
        PublicKey key;
        if (pubKey instanceof java.security.interfaces.RSAPublicKey) {
            key = new RSAPublicKey(pubKey);
        } else if (pubKey instanceof java.security.interfaces.DSAPublicKey) {
            key = new DSAPublicKey(
                    (java.security.interfaces.DSAPublicKey) pubKey);
        } else {
            throw new InvalidKeyException("Unsupported Key Type : "
                    + pubKey.getClass());
        }

        byte[] bkid = cert.getExtensionValue("2.5.29.14");
        SubjectKeyIdentifier skid = null;
        if (bkid == null) {
            skid = new SubjectKeyIdentifier(pubKey);
        } else {
            try {
                skid = new SubjectKeyIdentifier(bkid);
            } catch (ASN1Exception ex) {
                skid = new SubjectKeyIdentifier(pubKey);
            }
        }
        key.setKeyID(skid.getKID());
        boolean[] usage = cert.getKeyUsage();

        // Map the X.509 key usage bits onto the PKCS#11 usage attributes
        if (usage.length >= 1 && usage[0]) {
            key.setVerify(true);
            key.setVerifyRecover(true);
        }
        if (usage.length >= 2 && usage[1]) {
            key.setVerify(true);
            key.setVerifyRecover(true);
        }
        if (usage.length >= 3 && usage[2]) {
            key.setWrap(true);
        }
        if (usage.length >= 4 && usage[3]) {
            key.setEncrypt(true);
        }
        if (usage.length >= 5 && usage[4]) {
            key.setCanDerive(true);
        }
        if (usage.length >= 6 && usage[5]) {
            key.setVerify(true);
            key.setVerifyRecover(true);
        }
        if (usage.length >= 7 && usage[6]) {
            key.setVerify(true);
            key.setVerifyRecover(true);
        }
        return key;
    }

    public static PKCS11Object getInstance(PKCS11 mod, long sid, long hObj)
            throws PKCS11Exception {

        long[] types = { CKA_KEY_TYPE };
        CK_ATTRIBUTE[] tmpl = mod.C_GetAttributeValue(sid, hObj, types);
        long type = tmpl[0].getLong();

        PKCS11Object ret = null;
        if (type == CKK_RSA)
            ret = RSAPublicKey.getInstance(mod, sid, hObj);
        else if (type == CKK_DSA)
            ret = DSAPublicKey.getInstance(mod, sid, hObj);
        else if (type == CKK_DH)
            ret = DHPublicKey.getInstance(mod, sid, hObj);
        return ret;
    }

    /**
     * Returns the key as a Java public key; this implementation returns null.
     * 
     * @exception NoSuchAlgorithmException
     *                If algorithm is not available
     * @exception InvalidKeyException
     *                If key is invalid
     * @exception InvalidKeySpecException
     *                If the key specification cannot be used.
     */
    public java.security.PublicKey getAsPublicKey()
            throws InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException {

        return null;
    }

}
