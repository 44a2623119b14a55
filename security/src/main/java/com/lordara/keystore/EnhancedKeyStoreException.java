package com.lordara.keystore;

/**
 * Any error of an enhanced key store.
 */
public class EnhancedKeyStoreException extends Exception {

	/**
	 * Carries only a message. Callers wrap other exceptions by passing their toString().
	 */
	public EnhancedKeyStoreException(String message) {
		super(message);
	}
}
