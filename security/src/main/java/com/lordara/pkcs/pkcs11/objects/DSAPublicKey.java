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
 * Represents a PKCS#11 DSA Public Key object.
 *
 * @see com.lordara.pkcs.pkcs11.objects.PublicKey
 */
public class DSAPublicKey extends PublicKey
{
  // Public Constructors
  // -------------------------------------------------------------------------
  /**
   * Creates a default DSA Public Key object.
   */
  public DSAPublicKey()
  {
    super();
    // Set after the superclass constructor, so CKK_DSA replaces any key type assigned there.
    setKeyType(CKK_DSA);

    p = new ByteArrayAttribute(CKA_PRIME);
    q = new ByteArrayAttribute(CKA_SUBPRIME);
    g = new ByteArrayAttribute(CKA_BASE);

    y = new ByteArrayAttribute(CKA_VALUE);
  }

  /**
   * Creates a DSA Public Key object from a DSA public key object on the
   * specified session of a Cryptoki module.
   * 
   * @exception PKCS11Exception
   *              Error occurred while retrieving object values.
   */
  protected DSAPublicKey(PKCS11 module, long sid, long object)
    throws PKCS11Exception
  {
    super(module, sid, object);
    setKeyType(CKK_DSA);

    p = new ByteArrayAttribute(CKA_PRIME);
    q = new ByteArrayAttribute(CKA_SUBPRIME);
    g = new ByteArrayAttribute(CKA_BASE);
    y = new ByteArrayAttribute(CKA_VALUE);

    // Each attribute is read in its own call. The first failure throws PKCS11Exception and no
    // object is returned.
    getAttributeValue(module, sid, object, p);
    getAttributeValue(module, sid, object, q);
    getAttributeValue(module, sid, object, g);
    getAttributeValue(module, sid, object, y);
  }

  /**
   * Takes any PublicKey and checks for the DSA interface at run time, so callers need no cast. A
   * key of another type gets InvalidKeyException after defaults are built but before any value is
   * set.
   */
  public DSAPublicKey(java.security.PublicKey pubKey)
    throws InvalidKeyException
  {
    this();
    if(!(pubKey instanceof java.security.interfaces.DSAPublicKey))
    {
      throw(new InvalidKeyException("Not DSA PublicKey"));
    }

    java.security.interfaces.DSAPublicKey dsaKey =
      (java.security.interfaces.DSAPublicKey)pubKey;

    // p, q and g come from the shared parameters, y from the key itself.
    DSAParams params = dsaKey.getParams();
    p.setBigInteger(params.getP());
    q.setBigInteger(params.getQ());
    g.setBigInteger(params.getG());

    y.setBigInteger(dsaKey.getY());
  }

  // Public Methods
  // -------------------------------------------------------------------------
  /**
   * Returns the DSA prime as a ByteArrayAttribute.
   *
   * @return the prime
   * @see com.lordara.pkcs.pkcs11.objects.ByteArrayAttribute
   */
  public ByteArrayAttribute getPrime() { return p; }

  /**
   * This method gets the key sub prime.
   * @return the sub prime
   */
  public ByteArrayAttribute getSubPrime() { return q; }

  /**
   * This method gets the key base.
   * @return the base
   */
  public ByteArrayAttribute getBase() { return g; }

  /**
   * This method gets the key value.
   * @return the key value
   */
  public ByteArrayAttribute getValue() { return y; }

  /**
   * This method set the DSA p value.
   * @param v The value to be set for prime
   */
  public void setPrime(BigInteger v) { p.setBigInteger(v); }

  /**
   * This method set the DSA q value.
   * @param v The value to be set for sub prime
   */
  public void setSubPrime(BigInteger v) { q.setBigInteger(v); }

  /**
   * This method set the DSA g value.
   * @param v The value to be set for base
   */
  public void setBase(BigInteger v) { g.setBigInteger(v); }

  /**
   * This method set the DSA y value.
   * @param v The value to be set for value
   */
  public void setValue(BigInteger v) { y.setBigInteger(v); }

  /**
   * Returns a vector of CK_Attributes which representing the
   * current state of the object.
   */
  public Vector getCkAttributes()
  {
    Vector ret = super.getCkAttributes();

    // Only present attributes are appended, after the superclass entries, in the order p, q, g, y.
    if(p.isPresent()) ret.addElement(p.getCkAttribute());
    if(q.isPresent()) ret.addElement(q.getCkAttribute());
    if(g.isPresent()) ret.addElement(g.getCkAttribute());
    if(y.isPresent()) ret.addElement(y.getCkAttribute());

    return(ret);
  }

  // Public Static Methods
  // -------------------------------------------------------------------------
  /**
   * Creates a DSA Public Key object from the given object on the given
   * session of the device.
   *
   * @param mod PKCS11 module to use to create the object
   * @param sid current session with the token
   * @param obj hobject for the instance
   */
  public static PKCS11Object getInstance(PKCS11 mod,
                                         long sid,
                                         long obj)
    throws PKCS11Exception
  {
    return(new DSAPublicKey(mod, sid, obj));
  }

  /**
   * Return this object as an object from java.security.PublicKey
   */
  public java.security.PublicKey getAsPublicKey()
    throws InvalidKeyException,
           NoSuchAlgorithmException,
           InvalidKeySpecException
  {
    // All four values are needed to build the spec. Missing any one of them is reported as
    // InvalidKeyException.
    if(!(p.isPresent() && q.isPresent() && g.isPresent() && y.isPresent()))
    {
      throw(new InvalidKeyException("Can't convert to java.security.PublicKey"));
    }

    BigInteger
      p_ = p.getBigInteger(),
      q_ = q.getBigInteger(),
      g_ = g.getBigInteger(),
      y_ = y.getBigInteger();

    // DSAPublicKeySpec takes (y, p, q, g), the value first and then prime, subprime and base.
    DSAPublicKeySpec spec = new DSAPublicKeySpec(y_, p_, q_, g_);

    try
    {
      // One provider is requested by name. If it is not installed, getInstance throws
      // NoSuchProviderException.
      KeyFactory kf = KeyFactory.getInstance("DSA", "Lordara");
      return(kf.generatePublic(spec));
    }
    catch(NoSuchProviderException ex)
    {
      // Rewrapped to fit the declared exceptions, carrying over only the message.
      throw(new NoSuchAlgorithmException(ex.getMessage()));
    }
  }

  // Protected Data Members
  // -------------------------------------------------------------------------
  /** DSA Parameters */
  protected ByteArrayAttribute p;

  protected ByteArrayAttribute q;

  protected ByteArrayAttribute g;

  /** public key value */
  protected ByteArrayAttribute y;
}
