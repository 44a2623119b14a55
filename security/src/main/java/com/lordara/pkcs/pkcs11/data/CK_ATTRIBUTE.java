/*
 * Holds one attribute as a type code and an untyped value, with getters that cast the value to the
 * type the caller expects.
 */
package com.lordara.pkcs.pkcs11.data;

import java.math.BigInteger;

public class CK_ATTRIBUTE 
{
    public long type;
    public Object value;
        
    public CK_ATTRIBUTE()
    {
    }
    
    public boolean isNull()
    {
        return value==null;
    }
    
    /**
     * A value of another type throws ClassCastException, and a null value throws
     * NullPointerException; getBoolean behaves the same.
     */
    public long getLong()
    {
        return ((Long) value).longValue();
    }
    
    public String getString()
    {
        return (String) value;
    }
    
    public boolean getBoolean()
    {
        return ((Boolean) value).booleanValue();
    }
    
    public byte[] getBytes()
    {
        return (byte[]) value;
    }       
    
    public BigInteger getBigInteger()
    {
        try {
            // Reads the bytes as an unsigned big-endian magnitude, so {0xFF} gives 255; a null or
            // non-byte[] value returns null.
            return new BigInteger(1,(byte[]) value);
        } catch(Exception ignore) {
            return null;
        }
    }

    public String toString()
    {
        StringBuffer buf=new StringBuffer();
        buf.append("Attribute Type : 0x");
        buf.append(Long.toString(type,16));
        buf.append('\n');
        buf.append("Attribute Value : ");
        buf.append(value);
        buf.append('\n');
        return new String(buf);
    }
}
