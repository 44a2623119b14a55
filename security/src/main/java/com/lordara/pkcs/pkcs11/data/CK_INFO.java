/*
 * Library-wide Cryptoki information from C_GetInfo, with text as raw bytes.
 */
package com.lordara.pkcs.pkcs11.data;

public class CK_INFO 
{
    public CK_VERSION cryptokiVersion;
    public byte[] manufacturerID;
    public long flags;
    public byte[] libraryDescription;
    public CK_VERSION libraryVersion;
}
