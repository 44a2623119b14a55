package com.lordara.pkcs.pkcs11.objects;

import com.lordara.pkcs.pkcs11.PKCS11;
import com.lordara.pkcs.pkcs11.PKCS11Exception;
import com.lordara.pkcs.pkcs11.data.CK_ATTRIBUTE;

import java.security.InvalidKeyException;
import java.util.Vector;

/**
 * Represents a PKCS#11 Private Key object.
 * The PrivateKey class is the superclass of all PKCS#11 private key classes and
 * as such defines attributes which are applicable to all private keys.
 *
 * @see com.lordara.pkcs.pkcs11.objects.Key
 */
public class PrivateKey extends Key
{
  // Public Constructors
  // -------------------------------------------------------------------------
  /**
   * Creates a default Private Key object.
   */
  public PrivateKey()
  {
    super();
    // The class is set after super() so it is CKO_PRIVATE_KEY whatever the superclass constructors
    // left there.
    setObjectClass(CKO_PRIVATE_KEY);

    subject = new ByteArrayAttribute(CKA_SUBJECT);
    // This is the CKA_SENSITIVE key attribute, separate from the per-attribute sensitive flag
    // getAttributeValue sets when the token withholds a value.
    sensitive = new BooleanAttribute(CKA_SENSITIVE);
    secondary_auth = new BooleanAttribute(CKA_SECONDARY_AUTH);
    // setAuthPINFlags marks this present through LongAttribute.setLongValue.
    auth_pin_flags = new LongAttribute(CKA_AUTH_PIN_FLAGS);

    decrypt = new BooleanAttribute(CKA_DECRYPT);
    sign = new BooleanAttribute(CKA_SIGN);
    sign_recover = new BooleanAttribute(CKA_SIGN_RECOVER);
    unwrap = new BooleanAttribute(CKA_UNWRAP);

    // The setters for these three flags are independent; no combination of them is checked here.
    extractable = new BooleanAttribute(CKA_EXTRACTABLE);
    always_sensitive = new BooleanAttribute(CKA_ALWAYS_SENSITIVE);
    never_extractable = new BooleanAttribute(CKA_NEVER_EXTRACTABLE);
  }

  /**
   * Creates a Private Key object from a private key object on the specified
   * session of a Cryptoki module.
   *
   * @exception PKCS11Exception
   *              Error occurred while retrieving object values.
   */
  protected PrivateKey(PKCS11 module, long sid, long object)
    throws PKCS11Exception
  {
    // super reads CKA_CLASS and the Key attributes from the token; setObjectClass then replaces
    // the class read there with CKO_PRIVATE_KEY.
    super(module, sid, object);
    setObjectClass(CKO_PRIVATE_KEY);

    // These fields must exist before the reads below, because getAttributeValue rejects a null
    // attribute with PKCS11Exception.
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

    // One C_GetAttributeValue call per attribute. Missing attributes are marked absent and
    // withheld ones marked sensitive, so only other token errors abort construction.
    getAttributeValue(module, sid, object, subject);
    getAttributeValue(module, sid, object, sensitive);
    getAttributeValue(module, sid, object, secondary_auth);
    getAttributeValue(module, sid, object, auth_pin_flags);
    
    getAttributeValue(module, sid, object, decrypt);
    getAttributeValue(module, sid, object, sign);
    getAttributeValue(module, sid, object, sign_recover);
    getAttributeValue(module, sid, object, unwrap);

    getAttributeValue(module, sid, object, extractable);
    getAttributeValue(module, sid, object, always_sensitive);
    getAttributeValue(module, sid, object, never_extractable);
  }

  // Public Methods
  // -------------------------------------------------------------------------
  /**
   * Returns the subject attribute for the key.
   *
   * @return ByteArrayAttribute Subject of key encoded as a distingiushed name.
   */
  public ByteArrayAttribute getSubject() { return subject; }

  /**
   * Returns whether the key is marked as sensitive.
   *
   * @return Whether the key is sensitive.
   */
  public BooleanAttribute isSensitive() { return sensitive; }

  /**
   * Returns whether key value can only be extracted and used after additional
   * authentication.
   *
   * @return Whether key value can only be extracted with extra authentication.
   */
  public BooleanAttribute requireSecondaryAuth() { return secondary_auth; }

  /**
   * Returns the flags used to inform token what kind of authentication is
   * required to use the key.
   *
   * @return LongAttribute representing flags of authentication needed.
   */
  public LongAttribute getAuthPINFlags() { return auth_pin_flags; }

  /**
   * Returns whether or not key can be used to decrypt messages.
   *
   * @return Whether or not messages can be decrypted using key.
   */
  public BooleanAttribute usageDecrypt() { return decrypt; }

  /**
   * Returns whether or not the key can be used to sign data.
   *
   * @return Whether or not the key can be used to create signatures.
   */
  public BooleanAttribute usageSign() { return sign; }

  /**
   * Returns whether or not the key can be used to sign data with a
   * recoverable signature.
   *
   * @see usageSign
   */
  public BooleanAttribute usageSignRecover() { return sign_recover; }

  /**
   * Returns whether or not the key can be used to unwrap another key.
   *
   * @return Whether or not the key can be used to unwrap another key.
   */
  public BooleanAttribute usageUnwrap() { return unwrap; }

  /**
   * Returns whether or not the key can be extracted from the token.
   *
   * @return Whether or not the key can be extracted from the token.
   */
  public BooleanAttribute isExtractable() { return extractable; }

  /**
   * Returns whether or not a key has always had the CKA_SENSITIVE attribute be
   * true.
   *
   * @return Whether or not a key has always had the sensitive attribute be true.
   */
  public BooleanAttribute isAlwaysSensitive() { return always_sensitive; }

  /**
   * Returns whether or not a key has never had the CKA_EXTRACTABLE attribute be
   * true.
   *
   * @return Whether or not a key has never had the extractable attribute be true.
   */
  public BooleanAttribute isNeverExtractable() { return never_extractable; }

  /**
   * Sets the subject of key as an encoded distinguished name.
   *
   * @param name
   *          Subject of key as an encoded distinguished name.
   */
  public void setSubject(byte[] name) { subject.setBytes(name); }

  /**
   * Sets whether the key is marked as sensitive.
   *
   * @param flag
   *          Whether the key is sensitive.
   */
  public void setSensitive(boolean flag) { sensitive.setBooleanValue(flag); }

  /**
   * Sets whether key value can only be extracted from token with extra
   * authentication.
   *
   * @param flag
   *          Wether key value can only be extracted with extra authentication.
   */
  public void setSecondaryAuth(boolean flag) { secondary_auth.setBooleanValue(flag); }

  /**
   * Sets flags used to identify what kind of authentication is required to use
   * the key.
   *
   * @param flag
   *          Flags identifying what kind of authentication is needed.
   */
  public void setAuthPINFlags(long flag)
  {
    auth_pin_flags.setLongValue(flag);
  }

  /**
   * Sets whether or not key can be used to decrypt messages.
   *
   * @param flag
   *          Whether key can be used to decrypt messages.
   */
  public void setDecrypt(boolean flag)
  {
    decrypt.setBooleanValue(flag);
  }

  /**
   * Sets whether or nor key can be used to create signatures.
   *
   * @param flag
   *          Whether key can be used to create signatures.
   */
  public void setSign(boolean flag)
  {
    sign.setBooleanValue(flag);
  }

  /**
   * Set the Sign Recover attribute.
   *
   * @param flag
   *          Should the object be used to recover data?
   * @see #usageSignRecover
   * @see setSign
   */
  public void setSignRecover(boolean flag)
  {
    sign_recover.setBooleanValue(flag);
  }

  /**
   * Sets whther or not key can be used to unwrap other keys.
   *
   * @param flag
   *          Whther key can be used to unwrap other keys.
   */
  public void setUnwrap(boolean flag)
  {
    unwrap.setBooleanValue(flag);
  }

  /**
   * Sets whether or not key can be used extracted from token.
   *
   * @param flag
   *          Whether or not key can be extracted.
   */
  public void setExtractable(boolean flag)
  {
    extractable.setBooleanValue(flag);
  }

  /**
   * Sets whether or not a key has always had the CKA_SENSITIVE attribute be
   * true.
   *
   * @param flag
   *          Whether or not a key has always had the CKA_SENSITIVE attribute
   *          true.
   */
  public void setAlwaysSensitive(boolean flag)
  {
    always_sensitive.setBooleanValue(flag);
  }

  /**
   * Sets whether or not a key has never had the CKA_EXTRACTABLE attribute be
   * true.
   *
   * @param flag
   *          Whether or not a key has always had the CKA_EXTRACTABLE attribute
   *          false.
   */
  public void setNeverExtractable(boolean flag)
  {
    never_extractable.setBooleanValue(flag);
  }

  /**
   * Builds the template for this key. Order: CKA_CLASS, put() extras, the Key attributes, then
   * these eleven in field order; absent attributes are skipped.
   */
  public Vector getCkAttributes()
  {
    Vector ret = super.getCkAttributes();

		if (subject.isPresent())
    	ret.addElement(subject.getCkAttribute());
		if (sensitive.isPresent())
    	ret.addElement(sensitive.getCkAttribute());
		if (secondary_auth.isPresent())
    	ret.addElement(secondary_auth.getCkAttribute());
		if (auth_pin_flags.isPresent())
    	ret.addElement(auth_pin_flags.getCkAttribute());
		if (decrypt.isPresent())
    	ret.addElement(decrypt.getCkAttribute());
		if (sign.isPresent())
    	ret.addElement(sign.getCkAttribute());
		if (sign_recover.isPresent())
    	ret.addElement(sign_recover.getCkAttribute());
		if (unwrap.isPresent())
    	ret.addElement(unwrap.getCkAttribute());
		if (extractable.isPresent())
    	ret.addElement(extractable.getCkAttribute());
		if (always_sensitive.isPresent())
    	ret.addElement(always_sensitive.getCkAttribute());
		if (never_extractable.isPresent())
    	ret.addElement(never_extractable.getCkAttribute());

    return (ret);
  }

  /**
   * Reads CKA_KEY_TYPE to pick the concrete class. Only RSA, DSA and DH are mapped; any other key
   * type returns null, which PKCS11Object.getInstance passes on to its caller.
   */
  public static PKCS11Object getInstance(PKCS11 mod, long sid, long hObj)
    throws PKCS11Exception
  {
  	long [] types = new long[1];
    types[0] = CKA_KEY_TYPE;
    CK_ATTRIBUTE [] tmpl = mod.C_GetAttributeValue(sid, hObj, types);
    // Assumes the module returned one entry for the single type requested.
    long type = tmpl[0].getLong();

    PKCS11Object obj = null;

    if(type == CKK_RSA)
    {
      obj = RSAPrivateKey.getInstance(mod, sid, hObj);
    }
    else if(type == CKK_DSA)
    {
      obj = DSAPrivateKey.getInstance(mod, sid, hObj);
    }
    else if(type == CKK_DH)
    {
      obj = DHPrivateKey.getInstance(mod, sid, hObj);
    }

    return(obj);
  }

  /**
   * Maps a JCA private key to its PKCS#11 form. Unlike the handle-based getInstance, an unmapped
   * key type throws PKCS11Exception instead of returning null. privkey must be non-null: a null
   * fails every instanceof test and privkey.getClass() then throws NullPointerException.
   */
  public static PKCS11Object getInstance(java.security.PrivateKey privkey)
    throws PKCS11Exception
  {
    PrivateKey retKey = null;
    if(privkey instanceof java.security.interfaces.RSAPrivateKey)
    {
      try
      {
        // InvalidKeyException from the RSA and DH constructors is rethrown as PKCS11Exception with
        // the original message appended.
        retKey = new RSAPrivateKey(privkey);
      }
      catch(InvalidKeyException ex) {
      	throw(new PKCS11Exception("Invalid RSA Private Key : " +
                                ex.getMessage()));
      }
    }
    else if(privkey instanceof java.security.interfaces.DSAPrivateKey)
    {
      // The cast narrows to the DSA interface this constructor takes; the RSA and DH constructors
      // accept the general PrivateKey.
      retKey =
        new DSAPrivateKey((java.security.interfaces.DSAPrivateKey)privkey);
    }
    else if(privkey instanceof javax.crypto.interfaces.DHPrivateKey)
    {
      try
      {
        retKey = new DHPrivateKey(privkey);
      }
      catch(InvalidKeyException ex) {
      	throw(new PKCS11Exception("Invalid DH Private Key : " +
                                ex.getMessage()));
      }
    }
    else {
    	// The message carries the runtime class name of the key that had no mapping here.
    	throw(new PKCS11Exception("Unsupported Key Type : " + privkey.getClass()));
    }

    return(retKey);
  }

  // Protected Data Members
  // -------------------------------------------------------------------------
  /** Subject of key encoded as a distinguished name. */
  protected ByteArrayAttribute subject;

  /** Determines whether the key is sensitive. */
  protected BooleanAttribute sensitive;

  /** Determines whether key value can only be extracted with authentication. */
  protected BooleanAttribute secondary_auth;

  /** Flags describing CKA_AUTH_PIN config of the key. */
  protected LongAttribute auth_pin_flags;

  /**
   * Determines whether the key can be used to decrypt messages.
   */
  protected BooleanAttribute decrypt;

  /**
   * Determines whether the key can be used to sign data.
   */
  protected BooleanAttribute sign;

  /**
   * Operates the same as sign except recoverable signature is actually
   * created.
   */
  protected BooleanAttribute sign_recover;

  /**
   * Determines whether the key can be used to unwrap another key.
   */
  protected BooleanAttribute unwrap;

  /**
   * Determines whether or not key can be extracted from the token.
   */
  protected BooleanAttribute extractable;

  /**
   * Determines whether a key has always had CKA_SENSITIVE attribute be true.
   */
  protected BooleanAttribute always_sensitive;

  /**
   * Determines whether key has never had CKA_EXTRACTABLE attribute be true.
   */
  protected BooleanAttribute never_extractable;
}
