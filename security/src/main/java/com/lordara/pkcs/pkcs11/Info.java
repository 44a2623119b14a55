/*
 * Converts a CK_INFO record into plain Java fields. The two byte-array text fields become trimmed
 * UTF-8 strings, while flags and both versions are kept as given. The getters and toString only
 * read these fields.
 */
package com.lordara.pkcs.pkcs11;

import com.lordara.pkcs.pkcs11.data.CK_INFO;
import com.lordara.pkcs.pkcs11.data.CK_VERSION;

/** 
 *  Contains general information about the PKCS#11 library 
 */
public class Info {
    private CK_VERSION cryptokiVersion;    
    private String manufacturerID;
    private long flags;
    private String desc;
    private CK_VERSION libraryVersion;

    public Info(CK_INFO ck_info) {
	this.cryptokiVersion = ck_info.cryptokiVersion;
	// A null array, or a failed UTF8 decode whose exception is swallowed, leaves the field null,
	// so the getters can return null.
	if (ck_info.manufacturerID != null) {
	    try {
		this.manufacturerID = new String(ck_info.manufacturerID,
		    "UTF8").trim();
	    } catch (java.io.UnsupportedEncodingException ex) {
	    }
	}
	this.flags = ck_info.flags;
	if (ck_info.libraryDescription != null) {
	    try {
		this.desc = 
		    new String(ck_info.libraryDescription, "UTF8").trim();
	    } catch (java.io.UnsupportedEncodingException ex) {
	    }
	}
	this.libraryVersion = ck_info.libraryVersion;
    }

    public String getManufacturerID() {
	return manufacturerID;
    }

    public String getDescription() {
	return desc;
    }

    /**
     * Needs both version fields to be non-null. Flags print as unpadded lowercase hex; for
     * example, 255 gives 0xff.
     */
    public String toString() {
	StringBuffer buf = new StringBuffer();
	buf.append("Cryptoki Version : ");
	buf.append(cryptokiVersion.toString());
	buf.append('\n');
	buf.append("Manufacturer ID : ");
	buf.append(manufacturerID);
	buf.append('\n');
	buf.append("Flags : 0x");
	buf.append(Long.toString(flags, 16));
	buf.append('\n');
	buf.append("Library Description : ");
	buf.append(desc);
	buf.append('\n');
	buf.append("Library Version : ");
	buf.append(libraryVersion.toString());
	buf.append('\n');

	return new String(buf);
    }
}
