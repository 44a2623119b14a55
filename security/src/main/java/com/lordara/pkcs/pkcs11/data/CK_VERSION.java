/*
 * Prints "major.minor" with a minor below 10 padded by a leading zero, so major 1 minor 5 gives
 * "1.05".
 */
package com.lordara.pkcs.pkcs11.data;

public class CK_VERSION 
{
    public byte major;
    public byte minor;
	
    public String toString()
    {
        StringBuffer buf=new StringBuffer(5);
        buf.append(major);
        buf.append('.');
        if(minor<10)
            buf.append('0');
        buf.append(minor);
        return new String(buf);
    }
}
