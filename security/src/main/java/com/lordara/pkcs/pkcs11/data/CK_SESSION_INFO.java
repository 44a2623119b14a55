/*
 * Slot, state, flags and device error of one session, from C_GetSessionInfo.
 */
package com.lordara.pkcs.pkcs11.data;

public class CK_SESSION_INFO 
{
    public long slotID;
    public long state;
    public long flags;
    public long ulDeviceError;
}
