package com.lordara.pkcs.pkcs11.objects;

import com.lordara.pkcs.pkcs11.PKCS11;
import com.lordara.pkcs.pkcs11.PKCS11Exception;

import java.util.Vector;

/**
 * Represents a PKCS#11 Data Storage object.
 *
 * @see Storage
 */
public class Data extends Storage
{
  // Public Constructors
  // -------------------------------------------------------------------------
  /**
   * Creates an empty Data Storage object.
   */
  public Data()
  {
    super();
    // Set after the superclass constructor, so CKO_DATA replaces any object class assigned there.
    setObjectClass(CKO_DATA);

    // The application label is a string attribute, while the object ID and value are kept as raw
    // bytes.
    application = new StringAttribute(CKA_APPLICATION);

    oid = new ByteArrayAttribute(CKA_OBJECT_ID);
    value = new ByteArrayAttribute(CKA_VALUE);
  }

  /**
   * Creates a Data Storage object from a Data Storage object on the specified
   * session of a Cryptoki module.
   *
   * @exception PKCS11Exception
   *              Error occurred while retrieving object values.
   */
  protected Data(PKCS11 module, long sid, long object)
    throws PKCS11Exception
  {
    super(module, sid, object);
    // Fixed to CKO_DATA regardless of what the superclass constructor assigned.
    setObjectClass(CKO_DATA);

    application = new StringAttribute(CKA_APPLICATION);
    oid = new ByteArrayAttribute(CKA_OBJECT_ID);
    value = new ByteArrayAttribute(CKA_VALUE);

    // Each attribute is read in its own call. The first failure throws PKCS11Exception and no
    // object is returned.
    getAttributeValue(module, sid, object, application);
    getAttributeValue(module, sid, object, oid);
    getAttributeValue(module, sid, object, value);
  }

  // Public Methods
  // -------------------------------------------------------------------------
  /**
   * Descriptive label of the application that manages this
   * object.
   *
   * @return StringAttribute
   */
  public StringAttribute getApplication() { return application; }

  /**
   * Locate an object corresponding to the bytes.
   *
   * @return ByteArrayAttribute
   */
  public ByteArrayAttribute getObjectID() { return oid; }

  /**
   * Value of the object.
   *
   * @return ByteArrayAttribute
   */
  public ByteArrayAttribute getValue() { return value; }

  /**
   * Descriptive label of the application that manages this
   * object.
   *
   * @param str
   *          String to set application to.
   */
  public void setApplication(String str) { application.setStringValue(str); }

  /**
   * Locate an object corresponding to the bytes.
   *
   * @param id
   *          Bytes to set oid of object.
   */
  public void setObjectID(byte[] id) { oid.setBytes(id); }

  /**
   * Value of the object.
   *
   * @param v
   *          Bytes representing value of object.
   */
  public void setValue(byte[] v) { value.setBytes(v); }

  /**
   * Returns a vector of CK_Attributes which representing the
   * current state of the object.
   */
  public Vector getCkAttributes()
  {
    Vector ret = super.getCkAttributes();

		// Only present attributes are appended, after the superclass entries, in the order
		// application, object ID, value.
		if (application.isPresent())
    	ret.addElement(application.getCkAttribute());
		if (oid.isPresent())
    	ret.addElement(oid.getCkAttribute());
		if (value.isPresent())
    	ret.addElement(value.getCkAttribute());

    return (ret);
  }

  /**
   * returns PKCS11Object for an data object
   * @param mod PKCS11 module to use to create the object
   * @param sid current session with the token
   * @param obj hobject for the instance
   */
  public static PKCS11Object getInstance(PKCS11 mod, long sid, long obj)
    throws PKCS11Exception
  {
    // Always builds a Data by reading the given token object, so any read failure surfaces here as
    // PKCS11Exception.
    return(new Data(mod, sid, obj));
  }

  // Protected Data Members
  // -------------------------------------------------------------------------
  /** String that indicates the application associated with the data object. */
  protected StringAttribute application;

  /** Byte array that identifies the object. */
  protected ByteArrayAttribute oid;

  /** Byte array representing the value of the object. */
  protected ByteArrayAttribute value;
}
