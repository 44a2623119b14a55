/*
 * Token details from C_GetTokenInfo: identifying text as raw bytes, flags, session and read-write
 * session counts with their maxima, PIN length limits, memory totals and free amounts, versions
 * and clock bytes.
 */
package com.lordara.pkcs.pkcs11.data;

public class CK_TOKEN_INFO 
{
    public byte[] label;
    public byte[] manufacturerID;
    public byte[] model;
    public byte[] serialNumber;
    public long flags;
    public long ulMaxSessionCount;
    public long ulSessionCount;
    public long ulMaxRwSessionCount;
    public long ulRwSessionCount;
    public long ulMaxPinLen;
    public long ulMinPinLen;
    public long ulTotalPublicMemory;
    public long ulFreePublicMemory;
    public long ulTotalPrivateMemory;
    public long ulFreePrivateMemory;
    public CK_VERSION hardwareVersion;
    public CK_VERSION firmwareVersion;
    public byte[] utcTime;
}
