/*
 * Holds a date as three byte fields and prints them as year-month-day, decoding each with the
 * platform default charset.
 */
package com.lordara.pkcs.pkcs11.data;

public class CK_DATE 
{
    public byte[] year;
    public byte[] month;
    public byte[] day;

    public String toString()
    {
        StringBuffer buf=new StringBuffer(10);
        buf.append(new String(year));
        buf.append('-');
        buf.append(new String(month));
        buf.append('-');
        buf.append(new String(day));
        return new String(buf);
    }
}
