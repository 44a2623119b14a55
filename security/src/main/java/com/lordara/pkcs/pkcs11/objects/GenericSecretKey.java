package com.lordara.pkcs.pkcs11.objects;

import com.lordara.pkcs.pkcs11.PKCS11;
import com.lordara.pkcs.pkcs11.PKCS11Exception;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Vector;

import javax.crypto.spec.SecretKeySpec;

/**
 * Represents a PKCS#11 Generic Secret Key object.
 *
 * @see com.lordara.pkcs.pkcs11.objects.SecretKey
 */
public class GenericSecretKey extends SecretKey
{
  // Public Constructors
  // -------------------------------------------------------------------------
  /**
   * Creates a default Generic Secret Key object.
   * The contained key type is set to CKK_GENERIC_SECRET.
   */
  public GenericSecretKey()
  {
    super();
    // Runs after super(), so Key's keyType attribute already exists when it is set here.
    setKeyType(CKK_GENERIC_SECRET);

    value = new ByteArrayAttribute(CKA_VALUE);
    len = new LongAttribute(CKA_VALUE_LEN);
  }

  /**
   * Creates a Generic Secret Key object from a generic secret key object on
   * the specified session of a Cryptoki module.
   *
   * @exception PKCS11Exception
   *              Error occurred while retrieving object values.
   */
  protected GenericSecretKey(PKCS11 module, long sid, long object)
    throws PKCS11Exception
  {
    // Key's constructor has already read CKA_KEY_TYPE from the token; the setKeyType call after it
    // replaces that value with CKK_GENERIC_SECRET.
    super(module, sid, object);
    setKeyType(CKK_GENERIC_SECRET);

    value = new ByteArrayAttribute(CKA_VALUE);
    len = new LongAttribute(CKA_VALUE_LEN);

    // A missing or sensitive CKA_VALUE or CKA_VALUE_LEN is recorded on the attribute instead of
    // failing construction; other token errors propagate.
    getAttributeValue(module, sid, object, value);
    getAttributeValue(module, sid, object, len);
  }

  /**
   * Converts a javax.crypto.SecretKey to a
   * com.lordara.pkcs.pkcs11.objects.GenericSecretKey.
   *
   * @param key
   *          SecretKey to configure.
   *
   * @see javax.crypto.SecretKey
   */
  public GenericSecretKey(javax.crypto.SecretKey key)
    throws InvalidKeyException
  {
    this();
    value.setBytes(key.getEncoded());
    // Only CKA_VALUE goes into the template, so no length is sent alongside the key bytes.
    len.setPresent(false);
  }

  // Public Methods
  // -------------------------------------------------------------------------
  /**
   * Returns the key value as a ByteArrayAttribute.
   *
   * @see com.lordara.pkcs.pkcs11.objects.ByteArrayAttribute
   */
  public ByteArrayAttribute getValue() { return value; }

  /**
   * length in bytes of key value
   */
  public LongAttribute getLen() { return len; }

  /**
   * sets value of key
   */
  public void setValue(byte[] b) { value.setBytes(b); }

  /**
   * sets length of key
   */
  public void setLen(long l) { len.setLongValue(l); }

  /**
   * Returns a vector of CK_Attributes which representing the
   * current state of the object.
   */
  public Vector getCkAttributes()
  {
    Vector ret = super.getCkAttributes();

    if(value.isPresent()) ret.addElement(value.getCkAttribute());
    if(len.isPresent()) ret.addElement(len.getCkAttribute());

    return(ret);
  }

  /**
   * returns PKCS11Object for a generic secret key object
   * @param mod PKCS11 module to use to create the object
   * @param sid current session with the token
   * @param obj hobject for the instance
   */
  public static PKCS11Object getInstance(PKCS11 mod, long sid, long obj)
    throws PKCS11Exception
  {
    return(new GenericSecretKey(mod, sid, obj));
  }

  /**
   * Return this object as an object from javax.crypto.SecretKey
   */
  public javax.crypto.SecretKey getAsSecretKey()
    throws InvalidKeyException,
           NoSuchAlgorithmException,
           InvalidKeySpecException
  {
    // isPresent is also true when the token refused the value as sensitive, so passing this check
    // does not mean the bytes were read.
    if (!value.isPresent())
      throw (new InvalidKeyException("Can't convert "
				    + "to javax.crypto.SecretKey"));
    else {
      byte [] v = value.getBytes();
      // SecretKeySpec throws IllegalArgumentException for a null or empty byte array.
      return(new SecretKeySpec(v, "GENERIC"));
    }
  }

  // Protected Data Members
  // -------------------------------------------------------------------------
  /** secret key value */
  protected ByteArrayAttribute value;
  protected LongAttribute len;
}
