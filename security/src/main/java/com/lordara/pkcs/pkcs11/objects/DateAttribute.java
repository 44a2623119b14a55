package com.lordara.pkcs.pkcs11.objects;

import com.lordara.pkcs.pkcs11.data.CK_DATE;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Represents a PKCS#11 Date Atribute.
 */
public class DateAttribute extends PKCS11Attribute 
{
    /** Create new DateAttribute with a specified attribute type.
     *  @param type a PKCS#11 attribute type. 
     */
    public DateAttribute(long type)
    {
        super(type);
    }

    /** Returns the Date value of this attribute or null if the
     *  attribute value is invalid.
     */
    public Date getDate()
    {
        // A null value makes toString throw, so an unset attribute yields null here like any
        // unparsable value.
        try {
            String d = ckAttribute.value.toString();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy'-'MM'-'dd");
            return sdf.parse(d);
        }
        catch (Exception ex) {
            return null;
        }
    }

    public void setDate(Date val)
    {
        // Null only clears the present flag; the previous value stays in ckAttribute.
        if (val == null)
            setPresent(false);
        else {
            setPresent(true);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy'-'MM'-'dd");
            String d = sdf.format(val);
            CK_DATE date = new CK_DATE();
            // Fixed offsets over "yyyy-MM-dd": year is characters 0-3, month 5-6, day 8 onward, so
            // a four-digit year is assumed. getBytes uses the platform default charset.
            date.year = d.substring(0,4).getBytes();
            date.month = d.substring(5,7).getBytes();
            date.day = d.substring(8).getBytes();
            ckAttribute.value = date;
        }
    }
}
