package com.lordara.pkcs.pkcs11.objects;

import com.lordara.pkcs.pkcs11.PKCS11;
import com.lordara.pkcs.pkcs11.PKCS11Exception;
import com.lordara.pkcs.pkcs11.data.CK_ATTRIBUTE;

import java.security.InvalidKeyException;
import java.util.Vector;

/**
 * The PrivateKey class is the superclass of all PKCS#11 private key classes and
 * as such defines attributes which are applicable to all private keys.
 */
public class PrivateKey extends Key {

    /** The subject implements the CKA_SUBJECT attribute. */
    protected ByteArrayAttribute subject;
    /** The sensitive implements the CKA_SENSITIVE attribute. */
    protected BooleanAttribute sensitive;
    /** The secondary_auth implements the CKA_SECONDARY_AUTH attribute. */
    protected BooleanAttribute secondary_auth;
    /** The auth_pin_flags implements the CKA_AUTH_PIN_FLAGS attribute. */
    protected LongAttribute auth_pin_flags;

    /** The decrypt implements the CKA_DECRYPT attribute. */
    protected BooleanAttribute decrypt;
    /** The sign implements the CKA_SIGN attribute. */
    protected BooleanAttribute sign;
    /** The sign_recover implements the CKA_SIGN_RECOVER attribute. */
    protected BooleanAttribute sign_recover;
    /** The unwrap implements the CKA_UNWRAP attribute. */
    protected BooleanAttribute unwrap;
    /** The extractable implements the CKA_EXTRACTABLE attribute. */
    protected BooleanAttribute extractable;
    /** The always_sensitive implements the CKA_ALWAYS_SENSITIVE attribute. */
    protected BooleanAttribute always_sensitive;
    /** The never_extractable implements the CKA_NEVER_EXTRACTABLE attribute. */
    protected BooleanAttribute never_extractable;

    /**
     * Constructs a new PrivateKey. If you create a new instance (not received
     * from module.C_GetAttributeValue()) then define attribute values with
     * their setXxx() functions.
     */
    public PrivateKey() {
        super();
        setObjectClass(CKO_PRIVATE_KEY);
        subject = new ByteArrayAttribute(CKA_SUBJECT);

        sensitive = new BooleanAttribute(CKA_SENSITIVE);
        secondary_auth = new BooleanAttribute(CKA_SECONDARY_AUTH);
        auth_pin_flags = new LongAttribute(CKA_AUTH_PIN_FLAGS);
        decrypt = new BooleanAttribute(CKA_DECRYPT);

        sign = new BooleanAttribute(CKA_SIGN);
        sign_recover = new BooleanAttribute(CKA_SIGN_RECOVER);
        unwrap = new BooleanAttribute(CKA_UNWRAP);
        extractable = new BooleanAttribute(CKA_EXTRACTABLE);
        always_sensitive = new BooleanAttribute(CKA_ALWAYS_SENSITIVE);
        never_extractable = new BooleanAttribute(CKA_NEVER_EXTRACTABLE);
    }

    protected PrivateKey(PKCS11 module, long sid, long hObject)
            throws PKCS11Exception {
        super(module, sid, hObject);
        setObjectClass(CKO_PRIVATE_KEY);
        subject = new ByteArrayAttribute(CKA_SUBJECT);

        sensitive = new BooleanAttribute(CKA_SENSITIVE);
        secondary_auth = new BooleanAttribute(CKA_SECONDARY_AUTH);
        auth_pin_flags = new LongAttribute(CKA_AUTH_PIN_FLAGS);
        decrypt = new BooleanAttribute(CKA_DECRYPT);

        sign = new BooleanAttribute(CKA_SIGN);
        sign_recover = new BooleanAttribute(CKA_SIGN_RECOVER);
        unwrap = new BooleanAttribute(CKA_UNWRAP);
        extractable = new BooleanAttribute(CKA_EXTRACTABLE);
        always_sensitive = new BooleanAttribute(CKA_ALWAYS_SENSITIVE);
        never_extractable = new BooleanAttribute(CKA_NEVER_EXTRACTABLE);

        PKCS11Object.getAttributeValue(module, sid, hObject, subject);

        PKCS11Object.getAttributeValue(module, sid, hObject, sensitive);
        PKCS11Object.getAttributeValue(module, sid, hObject, secondary_auth);
        PKCS11Object.getAttributeValue(module, sid, hObject, auth_pin_flags);
        PKCS11Object.getAttributeValue(module, sid, hObject, decrypt);

        PKCS11Object.getAttributeValue(module, sid, hObject, sign);
        PKCS11Object.getAttributeValue(module, sid, hObject, sign_recover);
        PKCS11Object.getAttributeValue(module, sid, hObject, unwrap);
        PKCS11Object.getAttributeValue(module, sid, hObject, extractable);
        PKCS11Object.getAttributeValue(module, sid, hObject, always_sensitive);
        PKCS11Object.getAttributeValue(module, sid, hObject, never_extractable);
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
     * Is the Sensitive attribute true?.
     * 
     * @return Whether the value is sensitive.
     * @see #setSensitive
     */
    public BooleanAttribute isSensitive() {
        return (sensitive);
    }

    /**
     * Is the Secondary Auth attribute true?.
     * 
     * @return Whether secondary authentication is required.
     * @see #setSecondaryAuth
     */
    public BooleanAttribute requireSecondaryAuth() {
        return (secondary_auth);
    }

    /**
     * Returns the Auth PIN flags attribute.
     * 
     * @return An attribute containing the Auth PIN flags.
     * @see #setAuthPINFlags
     */
    public LongAttribute getAuthPINFlags() {
        return (auth_pin_flags);
    }

    /**
     * Returns the Decrypt attribute.
     * 
     * @return An attribute containing the state of decrypt.
     * @see #setDecrypt
     */
    public BooleanAttribute usageDecrypt() {
        return (decrypt);
    }

    /**
     * Returns the Sign attribute.
     * 
     * @return An attribute containing the state of sign.
     * @see #setSign
     */
    public BooleanAttribute usageSign() {
        return (sign);
    }

    /**
     * Returns the Sign Recover attribute.
     * 
     * @return An attribute containing the state of sign recover.
     * @see #setSignRecover
     */
    public BooleanAttribute usageSignRecover() {
        return (sign_recover);
    }

    /**
     * Returns the Unwrap attribute.
     * 
     * @return An attribute containing the state of unwrap.
     * @see #setUnwrap
     */
    public BooleanAttribute usageUnwrap() {
        return (unwrap);
    }

    /**
     * Returns the Extractable attribute.
     * 
     * @return An attribute containing the state of extractable.
     * @see #setExtractable
     */
    public BooleanAttribute isExtractable() {
        return (extractable);
    }

    /**
     * Returns the Always Sensitive attribute.
     * 
     * @return An attribute containing the state of always sensitive.
     * @see #setAlwaysSensitive
     */
    public BooleanAttribute isAlwaysSensitive() {
        return (always_sensitive);
    }

    /**
     * Returns the Never Extractable attribute.
     * 
     * @return An attribute containing the state of never extractable.
     * @see #setNeverExtractable
     */
    public BooleanAttribute isNeverExtractable() {
        return (never_extractable);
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
     * Set the Sensitive attribute.
     * 
     * @param flag
     *            Should the value be sensitive?
     * @see #isSensitive
     */
    public void setSensitive(boolean flag) {
        sensitive.setBooleanValue(flag);
    }

    /**
     * Set the Secondary Auth attribute.
     * 
     * @param flag
     *            Is secondary auth required?
     * @see #requireSecondaryAuth
     */
    public void setSecondaryAuth(boolean flag) {
        secondary_auth.setBooleanValue(flag);
    }

    /**
     * Set the Auth PIN Flags attribute.
     * 
     * @param flag
     *            What are the new flags?
     * @see #getAuthPINFlags
     */
    public void setAuthPINFlags(long flag) {
        auth_pin_flags.setLongValue(flag);
    }

    /**
     * Set the Decrypt attribute.
     * 
     * @param flag
     *            Should the object be used to decrypt?
     * @see #usageDecrypt
     */
    public void setDecrypt(boolean flag) {
        decrypt.setBooleanValue(flag);
    }

    /**
     * Set the Sign attribute.
     * 
     * @param flag
     *            Should the object be used to sign data?
     * @see #usageSign
     */
    public void setSign(boolean flag) {
        sign.setBooleanValue(flag);
    }

    /**
     * Set the Sign Recover attribute.
     * 
     * @param flag
     *            Should the object be used to recover data?
     * @see #usageSignRecover
     */
    public void setSignRecover(boolean flag) {
        sign_recover.setBooleanValue(flag);
    }

    /**
     * Set the Unwrap attribute.
     * 
     * @param flag
     *            Should the object be used to unwrap data?
     * @see #usageUnwrap
     */
    public void setUnwrap(boolean flag) {
        unwrap.setBooleanValue(flag);
    }

    /**
     * Set the Extractable attribute.
     * 
     * @param flag
     *            Should the object be extractable?
     * @see #isExtractable
     */
    public void setExtractable(boolean flag) {
        extractable.setBooleanValue(flag);
    }

    /**
     * Set the Always Sensitive attribute.
     * 
     * @param flag
     *            Is the key always sensitive?
     * @see #isAlwaysSensitive
     */
    public void setAlwaysSensitive(boolean flag) {
        always_sensitive.setBooleanValue(flag);
    }

    /**
     * Set the Never Extractable attribute.
     * 
     * @param flag
     *            Is the key never extractable?
     * @see #isNeverExtractable
     */
    public void setNeverExtractable(boolean flag) {
        never_extractable.setBooleanValue(flag);
    }

    public Vector getCkAttributes() {
        Vector ret = super.getCkAttributes();
        if (subject.isPresent()) {
            ret.addElement(subject.getCkAttribute());
        }
        if (sensitive.isPresent()) {
            ret.addElement(sensitive.getCkAttribute());
        }
        if (secondary_auth.isPresent()) {
            ret.addElement(secondary_auth.getCkAttribute());
        }
        if (auth_pin_flags.isPresent()) {
            ret.addElement(auth_pin_flags.getCkAttribute());
        }
        if (decrypt.isPresent()) {
            ret.addElement(decrypt.getCkAttribute());
        }
        if (sign.isPresent()) {
            ret.addElement(sign.getCkAttribute());
        }
        if (sign_recover.isPresent()) {
            ret.addElement(sign_recover.getCkAttribute());
        }
        if (unwrap.isPresent()) {
            ret.addElement(unwrap.getCkAttribute());
        }
        if (extractable.isPresent()) {
            ret.addElement(extractable.getCkAttribute());
        }
        if (always_sensitive.isPresent()) {
            ret.addElement(always_sensitive.getCkAttribute());
        }
        if (never_extractable.isPresent()) {
            ret.addElement(never_extractable.getCkAttribute());
        }
        return (ret);
    }

    public static PKCS11Object getInstance(PKCS11 mod, long sid, long hObj)
            throws PKCS11Exception {

        long[] types = { CKA_KEY_TYPE };
        CK_ATTRIBUTE[] tmpl = mod.C_GetAttributeValue(sid, hObj, types);
        long type = tmpl[0].getLong();

        PKCS11Object obj = null;

        if (type == CKK_RSA)
            obj = RSAPrivateKey.getInstance(mod, sid, hObj);
        else if (type == CKK_DSA)
            obj = DSAPrivateKey.getInstance(mod, sid, hObj);
        else if (type == CKK_DH)
            obj = DHPrivateKey.getInstance(mod, sid, hObj);
        return obj;
    }

    public static PKCS11Object getInstance(java.security.PrivateKey privkey)
            throws PKCS11Exception {

        PrivateKey key = null;
        if (privkey instanceof java.security.interfaces.RSAPrivateKey) {
            try {
                key = new RSAPrivateKey(privkey);
            } catch (InvalidKeyException ex) {
                throw new PKCS11Exception("Invalid RSA Private Key : "
                        + ex.getMessage());
            }
        } else if (privkey instanceof java.security.interfaces.DSAPrivateKey) {
            key = new DSAPrivateKey((java.security.interfaces.DSAPrivateKey) privkey);
        } else if (privkey instanceof javax.crypto.interfaces.DHPrivateKey) {
            try {
                key = new DHPrivateKey(privkey);
            } catch (InvalidKeyException ex) {
                throw new PKCS11Exception("Invalid DH Private Key : "
                        + ex.getMessage());
            }
        } else {
            throw new PKCS11Exception("Unsupported Key Type : "
                    + privkey.getClass());
        }
        return key;
    }
}
