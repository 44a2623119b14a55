package com.lordara.pkcs.pkcs11.objects;

/** Represents a PKCS#11 Long Atribute.
 */
public class LongAttribute extends PKCS11Attribute 
{
    /** Create new LongAttribute with a specified attribute type.
     *  @param type a PKCS#11 attribute type. 
     */
    public LongAttribute(long type)
    {
        super(type);
    }

    /** Returns the long value of this attribute or null.
     */
    public Long getLongValue()
    {
        // Null when no value is held; a non-Long value would throw ClassCastException.
        return (Long)ckAttribute.value;
    }

    /** Sets the value of this attribute.
     */
    public void setLongValue(long val)
    {
        setPresent(true);
        ckAttribute.value = new Long(val);
    }

    /** Sets the value of this attribute.
     */
    public void setLongValue(Long val)
    {
        // A null value also clears presence, so getCkAttributes callers skip the attribute.
        if (val == null)
            setPresent(false);
        else
            setPresent(true);
        ckAttribute.value = val;
    }
}
