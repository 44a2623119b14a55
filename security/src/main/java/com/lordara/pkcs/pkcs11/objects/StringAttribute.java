package com.lordara.pkcs.pkcs11.objects;

/** Represents a PKCS#11 String Atribute.
 */
public class StringAttribute extends PKCS11Attribute 
{
    /** Create new StringAttribute with a specified attribute type.
     *  @param type a PKCS#11 attribute type. 
     */
    public StringAttribute(long type)
    {
        super(type);
    }

    /** Sets the value of this attribute.
     */
    public void setStringValue(String val)
    {
        // A null value marks the attribute absent, so getCkAttributes() leaves it out. The value
        // field is still overwritten, with null in that case.
        if (val == null)
            setPresent(false);
        else
            setPresent(true);
        ckAttribute.value = val;
    }
}
