/*
 * An exception carrying either a text message or a numeric PKCS#11 return code. For a code, the
 * message is looked up in a resource bundle keyed by the code in hex.
 */
package com.lordara.pkcs.pkcs11;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class PKCS11Exception extends java.lang.Exception {

    private long code = -1;
    private static ResourceBundle bundle = 
	ResourceBundle.getBundle("com.lordara.i18n.pkcs.pkcs11."+
	"PKCS11Exception_Text");

    public PKCS11Exception(long errorCode) {
	super();
	this.code = errorCode;
    }

    public PKCS11Exception(String message) {
	super(message);
    }

    public long getErrorCode() {
	return code;
    }

    public String getMessage() {
	// The code stays -1 for the message constructor, so those exceptions return their own text.
	if (code < 0) {
	    return super.getMessage();
	}

	String defaultErrorCode = "0x" + Misc.toFullHexString((int)code);

	if (bundle == null) {
	    return "PKCS11 Return : " + defaultErrorCode;
	} else {
	    try {
		String msg = bundle.getString(defaultErrorCode);
		if (msg != null) {
		    return msg;
		} else {
		    return "PKCS11 Return : " + defaultErrorCode +
			" : No text available" ;
		}
	    } catch (MissingResourceException ignore) {
		// A missing key yields the bare hex key, without the "PKCS11 Return" prefix used in the
		// other branches.
		return defaultErrorCode;
	    }
	}
    }
}
