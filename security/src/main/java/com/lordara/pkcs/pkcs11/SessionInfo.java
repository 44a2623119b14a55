/*
 * Copies the slot ID, state, flags and device error out of a CK_SESSION_INFO into private fields
 * and offers getters and a labelled, one-item-per-line text. toString names the state by matching
 * it against five session-state constants, and names only two flag bits.
 */
package com.lordara.pkcs.pkcs11;

import com.lordara.pkcs.pkcs11.data.CK_SESSION_INFO;

public class SessionInfo {
	private long slotID;
	private long state;
	private long flags;
	private long deviceErr;
	
	/**
	 * The four longs are copied once, so later changes to info do not reach this object; a null
	 * info throws NullPointerException.
	 */
	public SessionInfo(CK_SESSION_INFO info) {
		slotID = info.slotID;
		state = info.state;
		flags = info.flags;
		deviceErr = info.ulDeviceError;
	}
	
	public long getSlotID() {
		return slotID;
	}
	
	public long getState() {
		return state;
	}
	
	public long getFlags() {
		return flags;
	}
	
	public long getDeviceError() {
		return deviceErr;
	}
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		
		buf.append("Slot ID : ");
		buf.append(slotID);
		buf.append('\n');
		
		buf.append("State : ");
		// A state equal to none of the five constants prints "Unknown".
		if(state == PKCS11Constants.CKS_RO_PUBLIC_SESSION)
			buf.append("Read Only Public Session");
		else if(state == PKCS11Constants.CKS_RO_USER_FUNCTIONS)
			buf.append("Read Only User Functions");
		else if(state == PKCS11Constants.CKS_RW_PUBLIC_SESSION)
			buf.append("Read/Write Public Session");
		else if(state == PKCS11Constants.CKS_RW_USER_FUNCTIONS)
			buf.append("Read/Write User Functions");
		else if(state == PKCS11Constants.CKS_RW_SO_FUNCTIONS)
			buf.append("Read/Write Security Officer Functions");
		else
			buf.append("Unknown");

		buf.append('\n');
		
		buf.append("Flags : ");
		// Each bit is tested separately, so both names may appear, tab-separated; with neither bit
		// set the line holds only the label.
		if((flags & PKCS11Constants.CKF_RW_SESSION) != 0) 
			buf.append("CKF_RW_SESSION\t");
		if((flags & PKCS11Constants.CKF_SERIAL_SESSION) != 0)
			buf.append("CKF_SERIAL_SESSION");
		
		buf.append('\n');
		
		buf.append("Device Error : ");
		buf.append(deviceErr);
		buf.append('\n');
		
		return new String(buf);
	}
}
