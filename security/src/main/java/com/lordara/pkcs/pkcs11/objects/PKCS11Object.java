package com.lordara.pkcs.pkcs11.objects;

import com.lordara.pkcs.pkcs11.PKCS11;
import com.lordara.pkcs.pkcs11.PKCS11Constants;
import com.lordara.pkcs.pkcs11.PKCS11Exception;
import com.lordara.pkcs.pkcs11.data.CK_ATTRIBUTE;
import com.lordara.x509.X509CertImpl;

import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * Represents the base of all PKCS#11 objects.
 */
public class PKCS11Object implements PKCS11Constants
{
    /**
     * 0 is CK_INVALID_HANDLE in PKCS#11, so an object built locally refers to no token object
     * until a handle is set.
     */
    protected long objHandle = 0;
    protected LongAttribute objClass;   // CKA_CLASS

    /**
     * Raw attributes added through put(); getCkAttributes places them right after CKA_CLASS, and
     * only clear() removes them.
     */
    private Vector attrs; // return by getCkAttributes()
    /**
     * Creates new PKCS11Object
     */
    public PKCS11Object()
    {
        this.objClass = new LongAttribute(CKA_CLASS);
        attrs = new Vector(10);
    }

    public PKCS11Object(long cls)
    {
        this();
        setObjectClass(cls);
    }

    protected PKCS11Object(PKCS11 module, long session, long object)
        throws PKCS11Exception
    {
        this();
        objHandle = object;
        getAttributeValue(module, session, object, objClass);
    }

    public LongAttribute getObjectClass()
    {
        return objClass;
    }

    public void setObjectClass(long cls)
    {
        objClass.setLongValue(cls);
    }

    /** Returns the object handle of an object.
     */
    public long getObjectHandle()
    {
        return objHandle;
    }

    protected void setObjectHandle(long h)
    {
        objHandle = h;
    }

    /** Returns a vector of CK_Attributes which representing the
     * current state of the object. 
     */
    public Vector getCkAttributes()
    {
        // Order: CKA_CLASS if present, then put() extras; subclass overrides append their own
        // attributes after this list.
        Vector ret = new Vector(20);
        if (objClass.isPresent()) ret.addElement(objClass.getCkAttribute());
        ret.addAll(attrs);
        return ret;
    }

    /** Get a list of attributes set in the template.
     * Returns null if the PKCS11Object is null.
     */
    public static CK_ATTRIBUTE[] getCkAttributes(PKCS11Object obj)
    {
        Vector vec = (obj != null) ? obj.getCkAttributes() : null;
        // A null object gives null, not an empty array.
        if (vec == null) { return null; }

        CK_ATTRIBUTE[] attrs = new CK_ATTRIBUTE[vec.size()];
        for (int i = 0; i < vec.size(); i++) {
            Object attr = vec.elementAt(i);
            // Elements that are not CK_ATTRIBUTE become null slots, so the array length always
            // equals the vector size.
            attrs[i] = (attr instanceof CK_ATTRIBUTE) ? (CK_ATTRIBUTE)attr : null;
        }
        return attrs;
    }


    /** Returns an instance of a PKCS#11 object from a module, 
     * session, and object.
     */
    public static PKCS11Object getInstance(PKCS11 module, 
                                            long session, long hObj)
        throws PKCS11Exception
    {
        // Only CKA_CLASS is read first to choose the subclass; that subclass then reads its own
        // attributes.
        long[] types = new long[1];
        types[0] = CKA_CLASS;
        CK_ATTRIBUTE[] tmpl = module.C_GetAttributeValue(session, hObj,
                                                         types);
        
        long classType = tmpl[0].getLong();
        
        // Classes other than the five below give null, not an exception.
        PKCS11Object obj = null;
        if (classType == CKO_CERTIFICATE) {
            obj = Certificate.getInstance(module, session, hObj);
        }
        else if (classType == CKO_PRIVATE_KEY) {
            obj = PrivateKey.getInstance(module, session, hObj);
        }
        else if (classType == CKO_PUBLIC_KEY) {
            obj = PublicKey.getInstance(module, session, hObj);
        }
        else if (classType == CKO_DATA) {
            obj = Data.getInstance(module, session, hObj);
        }
        else if (classType == CKO_SECRET_KEY) {
            obj = SecretKey.getInstance(module, session, hObj);
        }

        
        if (obj != null) {
            // Sets the handle even for subclass factories that did not store it themselves.
            obj.setObjectHandle(hObj);
        }
        return obj;
    }

    /** Returns an instance of a PKCS#11 object from a java.security.Key 
     * object. 
     * @throws PKCS11Exception The key type is not supported.
    */
    public static PKCS11Object getInstance(java.security.Key key) 
        throws PKCS11Exception
    {
        PKCS11Object obj = null;
        // A null key, or one matching none of these interfaces, gives null.
        if          (key instanceof java.security.PublicKey) {
            obj = PublicKey.getInstance((java.security.PublicKey)key);
        } else if (key instanceof java.security.PrivateKey) {
            obj = PrivateKey.getInstance((java.security.PrivateKey)key);
        } else if (key instanceof javax.crypto.SecretKey) {
            obj = SecretKey.getInstance((javax.crypto.SecretKey)key);
        }
        return obj;
    }

    /* Returns an instance of a PKCS#11 object from a 
     * java.security.cert.Certificate object.
     * @throws PKCS11Exception The cert type is not supported.
     */
    public static PKCS11Object getInstance(java.security.cert.Certificate cert)
        throws PKCS11Exception
    {
        PKCS11Object obj = null;
        if (cert instanceof X509Certificate) {
            X509CertImpl xcert = null;
            // An X509CertImpl is used as is; any other X509Certificate is re-encoded and parsed,
            // and a parse failure surfaces as PKCS11Exception. Non-X.509 certificates give null.
            if (cert instanceof X509CertImpl) {
                xcert = (X509CertImpl)cert;
            }
            else {
                try {
                    byte[] rawCert = cert.getEncoded();
                    xcert = new X509CertImpl(rawCert);
                }
                catch (Exception e) 
                {
                    throw new PKCS11Exception("X509 decoding fail!!");
                }
            }
            obj = X509PublicKeyCertificate.getInstance(xcert);
        }
        return obj;
    }

    /**
     * Gets the value for a specific attribute type.
     * @param module - PKCS11 module.
     * @param session - session with the token
     * @param object - object containing the attribute.
     * @param attr - An instance of a java object extending PKCS11Attribute with the
     *               attribute type initialized.
     */
    protected static final void getAttributeValue(PKCS11 module, long session, 
                                                  long object, PKCS11Attribute attr)
        throws PKCS11Exception
    {
        if (module == null) {
            throw new PKCS11Exception("PKCS11 module must not be null");
        }
        if (attr == null) {
            throw new PKCS11Exception("PKCS11Attribute must not be null");
        }
        long type = attr.getType();
        try {
            long[] types = new long[1];
            types[0] = type;
            CK_ATTRIBUTE[] tmpl = module.C_GetAttributeValue(session,
                                                             object, types);
            // One type was requested, so only the first template entry is used.
            attr.setCkAttribute(tmpl[0]);
            attr.setPresent(true);
            attr.setSensitive(false);
        }
        catch (PKCS11Exception ex) {
            // An attribute the object type lacks is marked absent instead of failing the whole
            // read. A sensitive one is marked present and sensitive, and its CK_ATTRIBUTE is left
            // unchanged because no value came back.
            if (ex.getErrorCode() == CKR_ATTRIBUTE_TYPE_INVALID) {
                /* probably not in this object type */
                attr.setPresent(false);
                attr.setSensitive(false);
            }
            else if (ex.getErrorCode() == CKR_ATTRIBUTE_SENSITIVE) {
                attr.setPresent(true);
                attr.setSensitive(true);
            }
            else {
                throw ex;
            }
        }
    }


    /**
     * put() appends without checking existing types, so the same type can be added more than once.
     */
    public void put(long id, boolean value) {
         CK_ATTRIBUTE attr = new CK_ATTRIBUTE();
         attr.type = id;
         attr.value = new Boolean(value);
         attrs.addElement(attr);
    }
    public void put(long id, long value) {
         CK_ATTRIBUTE attr = new CK_ATTRIBUTE();
         attr.type = id;
         attr.value = new Long(value);
         attrs.addElement(attr);
    }
    /**
     * The array is stored by reference, so later changes to it show up in the template.
     */
    public void put(long id, byte[] value) {
         CK_ATTRIBUTE attr = new CK_ATTRIBUTE();
         attr.type = id;
         attr.value = value;
         attrs.addElement(attr);
    }
    public void put(long id, String value) {
         CK_ATTRIBUTE attr = new CK_ATTRIBUTE();
         attr.type = id;
         attr.value = value;
         attrs.addElement(attr);
    }
    /**
     * Removes only put() extras; typed attributes keep their values.
     */
    public void clear() { attrs.clear(); }
}
