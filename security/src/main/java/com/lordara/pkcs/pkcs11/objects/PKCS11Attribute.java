package com.lordara.pkcs.pkcs11.objects;

import com.lordara.pkcs.pkcs11.data.CK_ATTRIBUTE;

/** Represents the base of all PKCS#11 attributes.
 */
public class PKCS11Attribute 
{
    /**
     * Holds type and value; present and sensitive are separate flags and both start false.
     */
    protected CK_ATTRIBUTE ckAttribute;
    protected boolean present;
    protected boolean sensitive;
    
    /**
     * Creates new PKCS11Attribute
     */
    public PKCS11Attribute(long type) 
    {
        // The value starts null and present stays false until a subclass setter or caller sets it.
        ckAttribute = new CK_ATTRIBUTE();
        ckAttribute.type = type;
        ckAttribute.value = null;
    }

    /**
     * Returns true if this attribute is non-empty.
     */
    public boolean isPresent() 
    {
        return present;
    }

    /**
     * Returns true if this attribute is sensitive.
     */
    public boolean isSensitive()
    {
        return sensitive;
    }

    /**
     * Sets the non-empty flag of this attribute.
     */
    public void setPresent(boolean flag)
    {
        this.present = flag;
    }

    /**
     * Sets the sensitive flag of this attribute.
     */
    public void setSensitive(boolean flag)
    {
        this.sensitive = flag;
    }

    /**
     * Return the attribute type of an attribute.
     */
    public long getType()
    {
        return ckAttribute.type;
    }

    /**
     * Sets the attribute type of an attribute.
     */
    protected void setType(long t)
    {
        ckAttribute.type = t;
    }

    /**
     * Sets the CK_ATTRIBUTE value.  Type should 
     * be checked prior to invoking this method.
     */
    public void setCkAttribute(CK_ATTRIBUTE attr)
    {
        // Copies fields into the existing structure, so the value object is shared with attr; the
        // present flag is left unchanged.
        this.ckAttribute.type = attr.type;
        this.ckAttribute.value = attr.value;
    }

    /**
     * Return the CK_ATTRIBUTE structure of an attribute.
     */
    public CK_ATTRIBUTE getCkAttribute()
    {
        // Returns the internal structure itself, so changes through it alter this attribute.
        return this.ckAttribute;
    }
}
