/*
 * Takes a snapshot of a CK_TOKEN_INFO: text fields are decoded from bytes as UTF-8 and trimmed,
 * while counters, memory sizes and flags are copied as longs. The getters then read only this
 * snapshot, so later changes on the token show only in a newly built TokenInfo, and toString lays
 * the values out one per line for display.
 */
package com.lordara.pkcs.pkcs11;

import com.lordara.pkcs.pkcs11.data.CK_TOKEN_INFO;
import com.lordara.pkcs.pkcs11.data.CK_VERSION;

import java.io.UnsupportedEncodingException;
import java.util.Date;

public class TokenInfo 
{
	private String label;
	private String manufacturerID;
	private String model;
	private String serial;
	
	/**
	 * Raw token flag bits, tested by getFlag and printed in hex by toString.
	 */
	private long flags;
	
	/**
	 * Session limits and counts as reported; toString prints each count over its limit.
	 */
	private long maxSessionCount;
	private long sessionCount;
	private long maxRWSessionCount;
	private long rwSessionCount;
	private long maxPinLen;
	private long minPinLen;
	private long totPubMem;
	private long freePubMem;
	private long totPrivMem;
	private long freePrivMem;
	
	private CK_VERSION hardwareVersion;
	private CK_VERSION firmwareVersion;
	
	private Date utcTime;
	
	/**
	 * A null byte field leaves the matching string null, and toString then prints "null" for it.
	 */
	public TokenInfo(CK_TOKEN_INFO info)
	{
            if(info.label!=null) {
                try {
                    // trim drops the spaces that pad fixed-width text, so a label padded with
                    // blanks to its field width comes back as its bare text.
                    label=new String(info.label,"UTF8").trim();
                } catch(UnsupportedEncodingException ex) {}
            }
            if(info.manufacturerID!=null) {
                try {
                    manufacturerID=new String(info.manufacturerID,"UTF8").trim();
                } catch(UnsupportedEncodingException ex) {}
            }
            if(info.model!=null) {
                try {
                    model=new String(info.model,"UTF8").trim();
                } catch(UnsupportedEncodingException ex) {}
            }
            if(info.serialNumber!=null) {
                try {
                    serial=new String(info.serialNumber,"UTF8").trim();
                } catch(UnsupportedEncodingException ex) {}
            }
		
            flags=info.flags;
		
            maxSessionCount=info.ulMaxSessionCount;
            sessionCount=info.ulSessionCount;
            maxRWSessionCount=info.ulMaxRwSessionCount;
            rwSessionCount=info.ulRwSessionCount;
            maxPinLen=info.ulMaxPinLen;
            minPinLen=info.ulMinPinLen;
            totPubMem=info.ulTotalPublicMemory;
            freePubMem=info.ulFreePublicMemory;
            totPrivMem=info.ulTotalPrivateMemory;
            freePrivMem=info.ulFreePrivateMemory;
		
            // These hold the same CK_VERSION objects as info, not copies.
            hardwareVersion=info.hardwareVersion;
            firmwareVersion=info.firmwareVersion;
	}
	
	public String getLabel()
	{
		return label;
	}
	
	public String getManufacturerID()
	{
		return manufacturerID;
	}
	
	public String getModel()
	{
		return model;
	}
	
	public String getSerialNumber()
	{
		return serial;
	}
	
	/**
	 * True when any bit of mask is set, e.g. flags 0x5 with mask 0x4 gives true, with mask 0x2
	 * false, and with mask 0x6 true.
	 */
	public boolean getFlag(long mask)
	{
		return (flags & mask)!=0;
	}
	
	public long getMaxSessionCount()
	{
		return maxSessionCount;
	}
	
	public long getSessionCount()
	{
		return sessionCount;
	}
	
	public long getMaxRWSessionCount()
	{
		return maxRWSessionCount;
	}
	
	public long getRWSessionCount()
	{
		return rwSessionCount;
	}
	
	public long getMaxPINLen()
	{
		return maxPinLen;
	}
	
	public long getMinPINLen()
	{
		return minPinLen;
	}
	
	public long getTotalPublicMemory()
	{
		return totPubMem;
	}
	
	public long getFreePublicMemory()
	{
		return freePubMem;
	}
	
	public long getTotalPrivateMemory()
	{
		return totPrivMem;
	}
	
	public long getFreePrivateMemory()
	{
		return freePrivMem;
	}
	
	public Date getUTCTime()
	{
		return utcTime;
	}

	/**
	 * Each line is a caption and a value; sessions print as current/max and memory as free of
	 * total, both from the stored longs.
	 */
	public String toString()
	{
            StringBuffer buf=new StringBuffer();
            buf.append("Label : ");
            buf.append(label);
            buf.append('\n');
            buf.append("Manufacturer ID : ");
            buf.append(manufacturerID);
            buf.append('\n');
            buf.append("Model : ");
            buf.append(model);
            buf.append('\n');
            buf.append("Serial Number : ");
            buf.append(serial);
            buf.append('\n');
            buf.append("Flags : 0x");
            // Base 16 without leading zeros and in lower case, so flags 0x40D prints as "0x40d".
            buf.append(Long.toString(flags,16));
            buf.append('\n');
            buf.append("Session Count : ");
            buf.append(sessionCount);
            buf.append('/');
            buf.append(maxSessionCount);
            buf.append('\n');
            buf.append("R/W Session Count : ");
            buf.append(rwSessionCount);
            buf.append('/');
            buf.append(maxRWSessionCount);
            buf.append('\n');
            buf.append("PIN Length : ");
            buf.append(minPinLen);
            buf.append(" - ");
            buf.append(maxPinLen);
            buf.append(" characters\n");
            buf.append("Public Memory : ");
            buf.append(freePubMem);
            buf.append(" Bytes of ");
            buf.append(totPubMem);
            buf.append(" Bytes Available\n");
            buf.append("Private Memory : ");
            buf.append(freePrivMem);
            buf.append(" Bytes of ");
            buf.append(totPrivMem);
            buf.append(" Bytes Available\n");

            buf.append("Hardware Version : ");
            // StringBuffer calls CK_VERSION.toString here, giving forms such as "2.05".
            buf.append(hardwareVersion);
            buf.append('\n');
            buf.append("Firmware Version : ");
            buf.append(firmwareVersion);
            buf.append('\n');
	
            return new String(buf);
	}
}
