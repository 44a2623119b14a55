package com.lordara.pki.pkcs12;

/**
 * Any error in PKCS #12 processing.
 */
public class PKCS12Exception extends Exception {

	/**
	 * Carries only a message; callers pass the cause's toString().
	 */
	public PKCS12Exception(String message) {
		super(message);
	}
}
