package com.lordara.pkcs.pkcs11.objects;

import com.lordara.pkcs.pkcs11.PKCS11;
import com.lordara.pkcs.pkcs11.PKCS11Exception;

import java.util.Vector;

/**
 * Represents a PKCS#11 Data Object.
 */
public class Data extends Storage 
{
    protected StringAttribute application; // CKA_APPLICATION
    protected ByteArrayAttribute oid;      // CKA_OBJECT_ID
    protected ByteArrayAttribute value;    // CKA_VALUE

    /** Create a new empty object.
     */
    public Data()
    {
        super();
        setObjectClass(CKO_DATA);
        application = new StringAttribute(CKA_APPLICATION);
        oid = new ByteArrayAttribute(CKA_OBJECT_ID);
        value = new ByteArrayAttribute(CKA_VALUE);
    }

    protected Data(PKCS11 module, 
                   long session, long object)
        throws PKCS11Exception
    {
        super(module, session, object);
        setObjectClass(CKO_DATA);
        application = new StringAttribute(CKA_APPLICATION);
        oid = new ByteArrayAttribute(CKA_OBJECT_ID);
        value = new ByteArrayAttribute(CKA_VALUE);
        getAttributeValue(module, session, object, application);
        getAttributeValue(module, session, object, oid);
        getAttributeValue(module, session, object, value);
    }

    /** Descriptive label of the application that manages this
     *  object. */
    public StringAttribute getApplication() 
    {
        return application;
    }

    /** Locate an object corresponding to the bytes. */
    public ByteArrayAttribute getObjectID() 
    {
        return oid;
    }

    /** Value of the object. */
    public ByteArrayAttribute getValue()
    {
        return value;
    }

    /** Descriptive label of the application that manages this
     *  object. */
    public void setApplication(String str)
    {
        application.setStringValue(str);
    }

    /** Locate an object corresponding to the bytes. */
    public void setObjectID(byte[] id)
    {
        oid.setBytes(id);
    }

    /** Value of the object. */
    public void setValue(byte[] val)
    {
        value.setBytes(val);
    }

    /** Returns a vector of CK_Attributes which representing the
     * current state of the object. 
     */
    public Vector getCkAttributes()
    {
        Vector ret = super.getCkAttributes();
        if (application.isPresent())
            ret.addElement(application.getCkAttribute());
        if (oid.isPresent())
            ret.addElement(oid.getCkAttribute());
        if (value.isPresent())
            ret.addElement(value.getCkAttribute());
        return ret;
    }

    /** returns PKCS11Object for an data object
     * @param - mod - PKCS11 module to use to create the object
     * @param - session - current session with the token
     * @param - object - hobject for the instance
     */
    public static PKCS11Object getInstance(PKCS11 mod, 
                                            long session, long object)
        throws PKCS11Exception
    {
        return (PKCS11Object)new Data(mod, session, object);
    }
}
