package com.lordara.pkcs.pkcs11.objects;

import com.lordara.pkcs.pkcs11.PKCS11;
import com.lordara.pkcs.pkcs11.PKCS11Exception;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;
import java.util.Vector;

/**
 * Represents a PKCS#11 DSA Private Key object.
 *
 * @see com.lordara.pkcs.pkcs11.objects.PrivateKey
 */
public class DSAPrivateKey extends PrivateKey
{
  // Public Constructors
  // -------------------------------------------------------------------------
  /**
   * Creates a default DSA Private Key object.
   */
  public DSAPrivateKey()
  {
    super();
    // Set after the superclass constructor, so CKK_DSA replaces any key type assigned there.
    setKeyType(CKK_DSA);

    p = new ByteArrayAttribute(CKA_PRIME);
    q = new ByteArrayAttribute(CKA_SUBPRIME);
    g = new ByteArrayAttribute(CKA_BASE);

    // x is held under CKA_VALUE. DSAPublicKey keeps y under the same attribute type.
    x = new ByteArrayAttribute(CKA_VALUE);
  }

  /**
   * Creates a DSA Private Key object from a DSA private key object on the
   * specified session of a Cryptoki module.
   *
   * @exception PKCS11Exception
   *              Error occurred while retrieving object values.
   */
  protected DSAPrivateKey(PKCS11 module, long sid, long object)
    throws PKCS11Exception
  {
    super(module, sid, object);
    setKeyType(CKK_DSA);

    p = new ByteArrayAttribute(CKA_PRIME);
    q = new ByteArrayAttribute(CKA_SUBPRIME);
    g = new ByteArrayAttribute(CKA_BASE);
    x = new ByteArrayAttribute(CKA_VALUE);

    // Each attribute is read in its own call. The first failure throws PKCS11Exception and no
    // object is returned.
    getAttributeValue(module, sid, object, p);
    getAttributeValue(module, sid, object, q);
    getAttributeValue(module, sid, object, g);
    getAttributeValue(module, sid, object, x);
  }

  /**
   * Converts a java.security.interfaces.DSAPrivateKey to a DSAPrivateKey.
   *
   * @param privKey
   *          java.security.interfaces.DSAPrivateKey to configure.
   *
   * @see java.security.interfaces.DSAPrivateKey
   */
  public DSAPrivateKey(java.security.interfaces.DSAPrivateKey privKey)
  {
    // There is no run-time type check because the parameter type already guarantees a DSA key. A
    // null key throws NullPointerException at getParams().
    this();

    // p, q and g come from the shared parameters, x from the key itself.
    DSAParams params = privKey.getParams();
    p.setBigInteger(params.getP());
    q.setBigInteger(params.getQ());
    g.setBigInteger(params.getG());

    x.setBigInteger(privKey.getX());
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
   * This method gets the key sub prime
   * @return the sub prime
   */
  public ByteArrayAttribute getSubPrime() { return q; }

  /**
   * This method gets the key base
   * @return the base
   */
  public ByteArrayAttribute getBase() { return g; }

  /**
   * This method gets the key value
   * @return the key value
   */
  public ByteArrayAttribute getValue() { return x; }

  /**
   * This method set the DSA p value
   * @param v The value to be set for prime
   */
  public void setPrime(BigInteger v) { p.setBigInteger(v); }

  /**
   * This method set the DSA q value
   * @param v The value to be set for sub prime
   */
  public void setSubPrime(BigInteger v) { q.setBigInteger(v); }

  /**
   * This method set the DSA g value
   * @param v The value to be set for base
   */
  public void setBase(BigInteger v) { g.setBigInteger(v); }

  /**
   * This method set the DSA x value
   * @param v The value to be set for value
   */
  public void setValue(BigInteger v) { x.setBigInteger(v); }

  /**
   * Returns a vector of CK_Attributes which representing the
   * current state of the object.
   */
  public Vector getCkAttributes()
  {
    Vector ret = super.getCkAttributes();

    // Only present attributes are appended, after the superclass entries, in the order p, q, g, x.
    if(p.isPresent()) ret.addElement(p.getCkAttribute());
    if(q.isPresent()) ret.addElement(q.getCkAttribute());
    if(g.isPresent()) ret.addElement(g.getCkAttribute());

    if(x.isPresent()) ret.addElement(x.getCkAttribute());

    return(ret);
  }

  // Public Static Methods
  // -------------------------------------------------------------------------
  /**
   * Creates a DSA Private Key object from the given object on the given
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
    return(new DSAPrivateKey(mod, sid, obj));
  }

  // Protected Data Members
  // -------------------------------------------------------------------------
  /** DSA Parameters */
  protected ByteArrayAttribute p;

  protected ByteArrayAttribute q;

  protected ByteArrayAttribute g;

  /** private key value */
  protected ByteArrayAttribute x;
}
