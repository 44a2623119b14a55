/*
 * Key size range and flags of one mechanism, from C_GetMechanismInfo.
 */
package com.lordara.pkcs.pkcs11.data;

public class CK_MECHANISM_INFO 
{
    public long ulMinKeySize;
    public long ulMaxKeySize;
    public long flags;
}
