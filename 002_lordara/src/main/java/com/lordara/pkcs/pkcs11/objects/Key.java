package com.lordara.pkcs.pkcs11.objects;

import com.lordara.pkcs.pkcs11.PKCS11;
import com.lordara.pkcs.pkcs11.PKCS11Exception;

import java.util.Date;
import java.util.Vector;

/**
 * Represents a PKCS#11 Key base.
 */
public class Key extends Storage 
{
    protected LongAttribute keyType;         // CKA_KEY_TYPE
    protected ByteArrayAttribute kid;        // CKA_ID
    protected DateAttribute startDate;       // CKA_START_DATE
    protected DateAttribute endDate;         // CKA_END_DATE
    protected BooleanAttribute derive;       // CKA_DERIVE
    protected BooleanAttribute local;        // CKA_LOCAL

    /** Create a new empty object.
     */
    public Key()
    {
        super();
        keyType = new LongAttribute(CKA_KEY_TYPE);
        kid = new ByteArrayAttribute(CKA_ID);
        startDate = new DateAttribute(CKA_START_DATE);
        endDate = new DateAttribute(CKA_END_DATE);
        derive = new BooleanAttribute(CKA_DERIVE);
        local = new BooleanAttribute(CKA_LOCAL);
    }

    protected Key(PKCS11 module, 
                  long session, long object)
        throws PKCS11Exception
    {
        super(module, session, object);
        keyType = new LongAttribute(CKA_KEY_TYPE);
        kid = new ByteArrayAttribute(CKA_ID);
        startDate = new DateAttribute(CKA_START_DATE);
        endDate = new DateAttribute(CKA_END_DATE);
        derive = new BooleanAttribute(CKA_DERIVE);
        local = new BooleanAttribute(CKA_LOCAL);
        getAttributeValue(module, session, object, keyType);
        getAttributeValue(module, session, object, kid);
        getAttributeValue(module, session, object, startDate);
        getAttributeValue(module, session, object, endDate);
        getAttributeValue(module, session, object, derive);
        getAttributeValue(module, session, object, local);
    }

    /** Key type. */
    public LongAttribute getKeyType() 
    { 
        return keyType;
    }

    /** Key identifier for key. */
    public ByteArrayAttribute getKeyID() 
    {
        return kid;
    }

    /** Start date for the key. */
    public DateAttribute getStartDate() 
    {
        return startDate;
    }

    /** End date for the key. */
    public DateAttribute getEndDate() 
    {
        return endDate;
    }

    /** CK_TRUE if key supports key derivation
     * (i.e., if other keys can be dervied from this one (default CK_FALSE)).
     */
    public BooleanAttribute canDerive()
    {
        return derive;
    }

    /** CK_TRUE only if key was either;
     *    generated locally (i.e., on the token) with a C_GenerateKey or
     *    C_GenerateKeyPair call
     *    created with a C_CopyObject call as a copy of a key which had
     *    its CKA_LOCAL attribute set to CK_TRUE
     *  Key's CKA_LOCAL attribute is CK_FALSE, if it was imported onto
     *  the token with a C_CreateObject call or if it was derived from a
     *  key which had CKA_LOCAL set to CK_FALSE. Keys with this attribute set to CK_TRUE 
     *  are not necessarily "sensitive" or "extractable." */
    public BooleanAttribute isLocal()
    {
        return local;
    }

    /** Key type. */
    public void setKeyType(long type) 
    { 
        keyType.setLongValue(type);
    }

    /** Key identifier for key. */
    public void setKeyID(byte[] id)
    {
        kid.setBytes(id);
    }

    /** Start date for the key. */
    public void setStartDate(Date d) 
    {
        startDate.setDate(d);
    }

    /** End date for the key. */
    public void setEndDate(Date d)
    {
        endDate.setDate(d);
    }

    /** CK_TRUE if key supports key derivation
     * (i.e., if other keys can be dervied from this one (default CK_FALSE)).
     */
    public void setCanDerive(boolean flag)
    {
        derive.setBooleanValue(flag);
    }

    /** CK_TRUE only if key was either;
     *    generated locally (i.e., on the token) with a C_GenerateKey or
     *    C_GenerateKeyPair call
     *    created with a C_CopyObject call as a copy of a key which had
     *    its CKA_LOCAL attribute set to CK_TRUE
     *  Key's CKA_LOCAL attribute is CK_FALSE, if it was imported onto
     *  the token with a C_CreateObject call or if it was derived from a
     *  key which had CKA_LOCAL set to CK_FALSE. Keys with this attribute set to CK_TRUE 
     *  are not necessarily "sensitive" or "extractable." */
    public void setLocal(boolean flag)
    {
        local.setBooleanValue(flag);
    }

    /** Returns a vector of CK_ATTRIBUTEs which representing the
     * current state of the object. 
     */
    public Vector getCkAttributes()
    {
        Vector ret = super.getCkAttributes();
        if (keyType.isPresent()) ret.addElement(keyType.getCkAttribute());
        if (kid.isPresent()) ret.addElement(kid.getCkAttribute());
        if (startDate.isPresent()) ret.addElement(startDate.getCkAttribute());
        if (endDate.isPresent()) ret.addElement(endDate.getCkAttribute());
        if (derive.isPresent()) ret.addElement(derive.getCkAttribute());
        if (local.isPresent()) ret.addElement(local.getCkAttribute());
        return ret;
    }
}
