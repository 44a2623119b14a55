package com.lordara.pkcs.pkcs11.objects;

import com.lordara.pkcs.pkcs11.PKCS11;
import com.lordara.pkcs.pkcs11.PKCS11Exception;

import java.util.Date;
import java.util.Vector;

/**
 * Represents a PKCS#11 Key object.
 *
 * @see com.lordara.pkcs.pkcs11.objects.Storage
 */
public class Key extends Storage
{
  // Public Constructors
  // -------------------------------------------------------------------------
  public Key()
  {
    // Every key attribute object is created here so subclass constructors can set or read them
    // right after super().
    super();
    // setKeyType marks this present through LongAttribute.setLongValue, so a key type set locally
    // is always included by getCkAttributes.
    keyType = new LongAttribute(CKA_KEY_TYPE);
    kid = new ByteArrayAttribute(CKA_ID);
    startDate = new DateAttribute(CKA_START_DATE);
    endDate = new DateAttribute(CKA_END_DATE);
    derive = new BooleanAttribute(CKA_DERIVE);
    local = new BooleanAttribute(CKA_LOCAL);
  }

  /**
   * Reads the shared key attributes from the token. Each getAttributeValue call is a separate
   * C_GetAttributeValue round trip; an invalid or sensitive attribute is only flagged, and any
   * other error aborts construction.
   */
  protected Key(PKCS11 module, long sid, long object)
    throws PKCS11Exception
  {
    // Reads CKA_CLASS before the key attributes below.
    super(module, sid, object);
    keyType = new LongAttribute(CKA_KEY_TYPE);
    kid = new ByteArrayAttribute(CKA_ID);
    startDate = new DateAttribute(CKA_START_DATE);
    endDate = new DateAttribute(CKA_END_DATE);
    derive = new BooleanAttribute(CKA_DERIVE);
    local = new BooleanAttribute(CKA_LOCAL);

    // The attribute objects must exist before these reads, because getAttributeValue rejects a
    // null attribute with PKCS11Exception.
    getAttributeValue(module, sid, object, keyType);
    getAttributeValue(module, sid, object, kid);
    getAttributeValue(module, sid, object, startDate);
    getAttributeValue(module, sid, object, endDate);
    getAttributeValue(module, sid, object, derive);
    getAttributeValue(module, sid, object, local);
  }

  // Public Methods
  // -------------------------------------------------------------------------
  /**
   * Returns a long representing the type of key.
   *
   * @return LongAttribute the type of key.
   */
  public LongAttribute getKeyType() { return keyType; }

  /**
   * Returns the bytes used to identify the key.
   *
   * @return ByteArrayAttribute bytes used to identify the key.
   */
  public ByteArrayAttribute getKeyID() { return kid; }

  /**
   * Returns the date in which the key became active.
   *
   * @return DateAttribute representing start date of key.
   */
  public DateAttribute getStartDate() { return startDate; }

  /**
   * Return the date after which the key will no longer be active.
   *
   * @return Date after which key can no longer be active.
   */
  public DateAttribute getEndDate() { return endDate; }

  /**
   * Returns whether or not a key supports key derivation.
   * CK_TRUE if key supports key derivation
   * (i.e., if other keys can be dervied from this one (default CK_FALSE)).
   *
   * @return Wether or not key supports derivation.
   */
  public BooleanAttribute canDerive() { return derive; }

  /**
   * Returns whether or not the key was created on a device or imported.
   * CK_TRUE only if key was either;
   *    generated locally (i.e., on the token) with a C_GenerateKey or
   *    C_GenerateKeyPair call
   *    created with a C_CopyObject call as a copy of a key which had
   *    its CKA_LOCAL attribute set to CK_TRUE
   *  Key's CKA_LOCAL attribute is CK_FALSE, if it was imported onto
   *  the token with a C_CreateObject call or if it was derived from a
   *  key which had CKA_LOCAL set to CK_FALSE. Keys with this attribute set to CK_TRUE
   *  are not necessarily "sensitive" or "extractable."
   *
   * @return Whether key was created or imported to token.
   */
  public BooleanAttribute isLocal() { return local; }

  /**
   * Sets type of key.
   *
   * @param type
   *          Key type.
   */
  public void setKeyType(long type) { keyType.setLongValue(type); }

  /**
   * Sets bytes used to identify key.
   *
   * @param id
   *          Bytes identifying key.
   */
  public void setKeyID(byte[] id) { kid.setBytes(id); }

  /**
   * Sets date key became active.
   *
   * @param d
   *          Date key became active.
   */
  public void setStartDate(Date d) { startDate.setDate(d); }

  /**
   * Sets date key will no longer be active.
   *
   * @param d
   *          Date key will no longer be active.
   */
  public void setEndDate(Date d) { endDate.setDate(d); }

  /**
   * Sets whether or not the key can be used to derive other keys.
   * CK_TRUE if key supports key derivation
   * (i.e., if other keys can be dervied from this one (default CK_FALSE)).
   *
   * @param flag
   *          Whether key can be used to derive other keys.
   */
  public void setCanDerive(boolean flag) { derive.setBooleanValue(flag); }

  /**
   * Sets whether or not key is local to device or was imported.
   * CK_TRUE only if key was either;
   *    generated locally (i.e., on the token) with a C_GenerateKey or
   *    C_GenerateKeyPair call
   *    created with a C_CopyObject call as a copy of a key which had
   *    its CKA_LOCAL attribute set to CK_TRUE
   *  Key's CKA_LOCAL attribute is CK_FALSE, if it was imported onto
   *  the token with a C_CreateObject call or if it was derived from a
   *  key which had CKA_LOCAL set to CK_FALSE. Keys with this attribute set to CK_TRUE
   *  are not necessarily "sensitive" or "extractable."
   *
   * @param flag
   *          Whether key is local to device.
   */
  public void setLocal(boolean flag) { local.setBooleanValue(flag); }

  /**
   * Returns a vector of CK_ATTRIBUTEs which representing the
   * current state of the object.
   */
  public Vector getCkAttributes()
  {
    // Appends after the base attributes, so the order is CKA_CLASS, any put() extras, then these
    // six in the order listed, with absent ones skipped.
    Vector ret = super.getCkAttributes();

		if (keyType.isPresent())
    	ret.addElement(keyType.getCkAttribute());
		if (kid.isPresent())
    	ret.addElement(kid.getCkAttribute());
		if (startDate.isPresent())
    	ret.addElement(startDate.getCkAttribute());
		if (endDate.isPresent())
    	ret.addElement(endDate.getCkAttribute());
		if (derive.isPresent())
    	ret.addElement(derive.getCkAttribute());
		if (local.isPresent())
    	ret.addElement(local.getCkAttribute());

    return(ret);
  }

  // Protected Data Members
  // -------------------------------------------------------------------------
  /** Determine the type of key. */
  protected LongAttribute keyType;

  /** Byte sequence identifying key. */
  protected ByteArrayAttribute kid;

  /** Start date of key. */
  protected DateAttribute startDate;

  /** Date key will no longer be active. */
  protected DateAttribute endDate;

  /** Determines whether key supports derivation. */
  protected BooleanAttribute derive;

  /** Determines whether the key was created on device or imported. */
  protected BooleanAttribute local;
}
