package com.lordara.pkcs.pkcs11.objects;

/** Represents a PKCS#11 Boolean Atribute.
 */
public class BooleanAttribute extends PKCS11Attribute 
{
    /** Create new BooleanAttribute with a specified attribute type.
     *  @param type a PKCS#11 attribute type. 
     */
    public BooleanAttribute(long type)
    {
        super(type);
    }

    /** Returns the boolean value of this attribute.
     */
    public boolean getBooleanValue()
    {
        // Fails if no value has been set or the value is not a Boolean.
        return ((Boolean)ckAttribute.value).booleanValue();
    }

    /** Sets the value of this attribute.
     */
    public void setBooleanValue(boolean val)
    {
        // Setting any value marks the attribute present, so it is included in attribute lists.
        setPresent(true);
        ckAttribute.value = Boolean.valueOf(val);
    }
}
