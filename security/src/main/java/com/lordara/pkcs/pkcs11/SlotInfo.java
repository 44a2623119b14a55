/*
 * Snapshots the data of a CK_SLOT_INFO: the description and manufacturer bytes are decoded as
 * UTF-8 and trimmed, while the flags and both version objects are kept as given. Three methods
 * each test one flag bit, and toString prints every field labelled, with the flags in hexadecimal.
 */
package com.lordara.pkcs.pkcs11;

import com.lordara.pkcs.pkcs11.data.CK_SLOT_INFO;
import com.lordara.pkcs.pkcs11.data.CK_VERSION;

import java.io.UnsupportedEncodingException;

public class SlotInfo {
	private String desc;
	private String manufacturerID;
	private long flags;
	private CK_VERSION hardwareVersion;
	private CK_VERSION firmwareVersion;

	public SlotInfo(CK_SLOT_INFO info) {
		// A null byte array leaves the field null; trim() strips the blank padding PKCS#11 puts in
		// fixed-length text fields.
		if (info.slotDescription != null) {
			try {
				this.desc = new String(info.slotDescription, "UTF8").trim();
			} catch(UnsupportedEncodingException ex) {}
		}
		if (info.manufacturerID != null) {
			try {
				this.manufacturerID = new String(info.manufacturerID, "UTF8").trim();
			} catch (UnsupportedEncodingException ex) {}
		}
		this.flags = info.flags;
		// The version objects are stored by reference, not copied.
		this.hardwareVersion = info.hardwareVersion;
		this.firmwareVersion = info.firmwareVersion;
	}
	
	public String getSlotDescription() {
		return desc;
	}
	
	public String getManufacturerID() {
		return manufacturerID;
	}
	
	public long getFlags() {
		return flags;
	}
	
	public boolean isTokenPresent() {
		// For flags holding only CKF_TOKEN_PRESENT, this returns true while isRemovable and
		// isHardwareSlot return false.
		return ((flags & PKCS11Constants.CKF_TOKEN_PRESENT) != 0); 
	}
	
	public boolean isRemovable() {
		return((flags & PKCS11Constants.CKF_REMOVABLE_DEVICE) != 0);
	}

	public boolean isHardwareSlot() {
		return((flags & PKCS11Constants.CKF_HW_SLOT) != 0);
	}
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		
		buf.append("Description : ");
		// A null description is printed as "null".
		buf.append(desc);
		buf.append('\n');
		
		buf.append("Manufacturer ID : ");
		buf.append(manufacturerID);
		buf.append('\n');
		
		buf.append("Flags : 0x");
		// Hex without leading zeros, so flags of 5 print as "0x5".
		buf.append(Long.toString(flags, 16));
		
		buf.append('\n');
		
		buf.append("Hardware Version : ");
		buf.append(hardwareVersion);
		buf.append('\n');
		
		buf.append("Firmware Version : ");
		buf.append(firmwareVersion);
		buf.append('\n');
		
		return new String(buf);
	}
}
