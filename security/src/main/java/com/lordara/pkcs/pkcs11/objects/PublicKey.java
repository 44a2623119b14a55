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
 *
 *  This class is the base for all PKCS#11 Public Key objects.
 *  This is a base class for the more specific implementations.
 *
 *
 *  @see         Key
 *  @see         PKCS11Object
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
        // A key built here starts as a CKO_PUBLIC_KEY with its five usage attributes created but
        // unset. Only attributes set afterwards through the setters reach getCkAttributes().
        setObjectClass(CKO_PUBLIC_KEY);
        subject         = new ByteArrayAttribute(CKA_SUBJECT);
	encrypt         = new BooleanAttribute(CKA_ENCRYPT);
	verify          = new BooleanAttribute(CKA_VERIFY);
	verify_recover  = new BooleanAttribute(267L);           // CKA_VERIFY_RECOVER
	wrap            = new BooleanAttribute(CKA_WRAP);
    }

    protected PublicKey(PKCS11 module, long sid, long object) throws PKCS11Exception
    {
        // The superclass constructor must run before the attributes below are created. Each
        // attribute is then filled from the token object through the same module and session.
        super(module, sid, object);
        setObjectClass(CKO_PUBLIC_KEY);
        subject         = new ByteArrayAttribute(CKA_SUBJECT);
	encrypt         = new BooleanAttribute(CKA_ENCRYPT);
	verify          = new BooleanAttribute(CKA_VERIFY);
	verify_recover  = new BooleanAttribute(267L);
	wrap            = new BooleanAttribute(CKA_WRAP);
	// The attributes are read one at a time, one call per attribute, in declaration order.
	PKCS11Object.getAttributeValue(module, sid, object, subject);
	PKCS11Object.getAttributeValue(module, sid, object, encrypt);
	PKCS11Object.getAttributeValue(module, sid, object, verify);
	PKCS11Object.getAttributeValue(module, sid, object, verify_recover);
	PKCS11Object.getAttributeValue(module, sid, object, wrap);
    }

    /**
     *  Get the subject field for this key.
     *  @return subject
     */
    public ByteArrayAttribute getSubject() {
        return subject;
    }

    /**
     *  Get the encryption capabilities attribute for this key.
     */
    public BooleanAttribute usageEncrypt() {
        return encrypt;
    }

    /**
     *  Get the verify capabilities attribute for this key.
     */
    public BooleanAttribute usageVerify() {
        return verify;
    }

    /**
     *  Get the verfiy recover capabilities attribute for this key.
     */
    public BooleanAttribute usageVerifyRecover() {
        return verify_recover;
    }

    /**
     *  Get the key wrap capabilities attribute for this key.
     */
    public BooleanAttribute usageWrap() {
        return wrap;
    }

    /**
     *  Set the key subject.
     *
     *  @param   name    byte array containing the key subject
     */
    public void setSubject(byte [] name) {
        subject.setBytes(name);
    }
    
    /**
     *  Set the key as a encryption key.
     *
     *  @param   flag   if true, set the encrypt flag to true.
     */
    public void setEncrypt(boolean flag) {
        encrypt.setBooleanValue(flag);
    }

    /**
     *  Set the key as a signature verification key.
     *
     *  @param   flag   if true, set the verify flag to true.
     */
    public void setVerify(boolean flag) {
        verify.setBooleanValue(flag);
    }

    /**
     *  Set the key as a signature verification-with-recover key.
     *
     *  @param   flag   if true, set the verify_recover flag to true.
     */
    public void setVerifyRecover(boolean flag) {
        verify_recover.setBooleanValue(flag);
    }

    /**
     *  Set the key as a key wrapping key.
     *
     *  @param   flag   if true, set the wrap flag to true.
     */
    public void setWrap(boolean flag) {
        wrap.setBooleanValue(flag);
    }

    /**
     * The superclass attributes come first. Each usage attribute is added only when it is present,
     * so attributes that were never set stay out of the template.
     */
    public Vector getCkAttributes() {
        Vector ret = super.getCkAttributes();

        if (subject.isPresent())
            ret.addElement(subject.getCkAttribute());

	if (encrypt.isPresent())
	  ret.addElement(encrypt.getCkAttribute());

	if (verify.isPresent())
	  ret.addElement(verify.getCkAttribute());

	if (verify_recover.isPresent())
	  ret.addElement(verify_recover.getCkAttribute());

	if (wrap.isPresent())
	  ret.addElement(wrap.getCkAttribute());

        return ret;
    }

    /**
     *  Convenience method for getting an instance of a <tt>PKCS11Object</tt>.
     *  This method looks up the actual object type and returns
     *  the appropriate object type. That is, if the object is an RSA
     *  public key, an instance of <tt>RSAPublicKey</tt> is returned.
     *
     *  @param   mod       user's <tt>PKCS11</tt> instance
     *  @param   sid       session id returned by <tt>login</tt> or
     *                     <tt>openSession</tt>
     *  @param   hObj      object handle
     *
     *  @return            <tt>PKCS11Object</tt> representing this token object
     */
    public static PKCS11Object getInstance(PKCS11 mod, long sid, long hObj)
        throws PKCS11Exception
    {
        // Only CKA_KEY_TYPE is read here. The full key is read later by the subclass factory that
        // matches that type.
        long [] types = new long[] { CKA_KEY_TYPE };
        CK_ATTRIBUTE [] tmpl = mod.C_GetAttributeValue(sid, hObj, types);
        long type = tmpl[0].getLong();
        
        PKCS11Object ret = null;

        // Only RSA, DSA and DH keys are mapped. Any other key type makes this method return null
        // rather than throw.
        if (type == CKK_RSA)
            ret = RSAPublicKey.getInstance(mod, sid, hObj);
        else if (type == CKK_DSA)
            ret = DSAPublicKey.getInstance(mod, sid, hObj);
        else if (type == CKK_DH)
            ret = DHPublicKey.getInstance(mod, sid, hObj);

        return ret;
    }

    /**
     *  Convenience method for getting instance from
     *  <tt>java.security.Publickey</tt>.
     *  This method looks up the actual object type and returns
     *  the appropriate object type. That is, if the object is an RSA
     *  public key, an instance of <tt>RSAPublicKey</tt> is returned.
     *
     *  @param   pubKey   <tt>java.security.Publickey</tt> instance
     *
     *  @return            <tt>PKCS11Object</tt> representing this token object
     *
     *  @exception   PKCS11Exception
     *                     If something wrong in pubKey
     */
    public static PKCS11Object getInstance(java.security.PublicKey pubKey)
        throws PKCS11Exception
    {
        // Each supported key type is wrapped in its own PKCS#11 class. An InvalidKeyException from
        // that wrapping is rethrown as a PKCS11Exception that carries the original message.
        PublicKey retKey;

        if (pubKey instanceof java.security.interfaces.RSAPublicKey)
        {
            try
            {
                retKey = new RSAPublicKey(pubKey);
            }
            catch (InvalidKeyException ex)
            {
                throw new PKCS11Exception("Invalid RSA Public Key : " +
                                          ex.getMessage());
            }
        }
        else if (pubKey instanceof java.security.interfaces.DSAPublicKey)
        {
            try
            {
                retKey = new DSAPublicKey(pubKey);
            }
            catch (InvalidKeyException ex)
            {
                throw new PKCS11Exception("Invalid DSA Public Key : " +
                                          ex.getMessage());
            }
        }
        else if (pubKey instanceof javax.crypto.interfaces.DHPublicKey)
        {
            try
            {
                retKey = new DHPublicKey(pubKey);
            }
            catch (InvalidKeyException ex)
            {
                throw new PKCS11Exception("Invalid DH Public Key : " +
                                          ex.getMessage());
            }
        }
        else
        {
            // Any key that is not RSA, DSA or DH is rejected before a key identifier is computed.
            throw new PKCS11Exception("Unsupported Key Type : " +
                                      pubKey.getClass());
        }

        SubjectKeyIdentifier skid = null;
        // Any failure while deriving the key identifier is turned into a PKCS11Exception. The
        // message is the original exception's toString().
        try
        {
            skid = new SubjectKeyIdentifier(pubKey);
        }
        catch (Exception e)
        {
            throw new PKCS11Exception(e.toString());
        }

        // CKA_ID is set to the subject key identifier computed from the key itself.
        retKey.setKeyID(skid.getKID());
        // A key converted from a Java key gets every usage flag, including derive, with no regard
        // to what its algorithm supports.
        retKey.setVerify(true);
        retKey.setVerifyRecover(true);
        retKey.setWrap(true);
        retKey.setEncrypt(true);
        retKey.setCanDerive(true);

        return retKey;
    }

    /**
     *  Convenience method for getting a public key instance from
     *  provided certificate.
     *
     *  @param   cert   certificate from which public key will be extracted
     */
    public static PublicKey getInstance(X509Certificate cert)
        throws InvalidKeyException
    {
        // Only RSA and DSA certificate keys are accepted here. Any other key type raises
        // InvalidKeyException before the extension is read.
        java.security.PublicKey pubKey = cert.getPublicKey();
        PublicKey retKey;
        
        if (pubKey instanceof java.security.interfaces.RSAPublicKey) 
        {
            retKey = new RSAPublicKey(pubKey);
        }
        else if (pubKey instanceof java.security.interfaces.DSAPublicKey)
        {
            retKey = new DSAPublicKey((java.security.interfaces.DSAPublicKey)
                                      pubKey);
        }
        else
        {
            throw new InvalidKeyException("Unsupported Key Type : " +
                                          pubKey.getClass());
        }

        // 2.5.29.14 is the SubjectKeyIdentifier extension
        byte [] bkid = cert.getExtensionValue("2.5.29.14");
        // The certificate's own SubjectKeyIdentifier extension is preferred. The identifier is
        // computed from the public key when the extension is absent or fails to parse. The same
        // fallback is used in X509PublicKeyCertificate, so the key's CKA_ID and the certificate's
        // CKA_ID come out equal.
        SubjectKeyIdentifier skid = null;
        if (bkid == null) {
          skid = new SubjectKeyIdentifier(pubKey);
        }
        else {
          try {
            skid = new SubjectKeyIdentifier(bkid);
          }
          catch (ASN1Exception ex)
          {
            skid = new SubjectKeyIdentifier(pubKey);
          }
        }

        retKey.setKeyID(skid.getKID());

        // A certificate without a KeyUsage extension gives null. An empty array then leaves every
        // usage attribute unset.
        boolean [] usage = cert.getKeyUsage();
        if (usage == null) usage = new boolean[0];
        // Map the X.509 key usage bits onto the PKCS#11 usage attributes
        if      (usage.length >= 1 && usage[0]) {
          retKey.setVerify(true);
          retKey.setVerifyRecover(true);
        }

        // Bit 1 is nonRepudiation, which also maps to verify.
        if      (usage.length >= 2 && usage[1]) {
          retKey.setVerify(true);
          retKey.setVerifyRecover(true);
        }

        // Bit 2 is keyEncipherment.
        if      (usage.length >= 3 && usage[2]) {
          retKey.setWrap(true);
        }

        // Bit 3 is dataEncipherment.
        if      (usage.length >= 4 && usage[3]) {
          retKey.setEncrypt(true);
        }

        // Bit 4 is keyAgreement.
        if      (usage.length >= 5 && usage[4]) {
          retKey.setCanDerive(true);
        }

        // Bits 5 (keyCertSign) and 6 (cRLSign) are signature checks as well. Flags are only ever
        // raised here, never cleared, so a usage with no matching bit keeps its constructed state.
        if      (usage.length >= 6 && usage[5]) {
          retKey.setVerify(true);
          retKey.setVerifyRecover(true);
        }

        if      (usage.length >= 7 && usage[6]) {
          retKey.setVerify(true);
          retKey.setVerifyRecover(true);
        }

        return retKey;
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
        throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException
    {
        // This base class has no key material to convert. Subclasses such as RSAPublicKey override
        // this method.
        return null;

    }
}
