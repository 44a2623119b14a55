package com.lordara.pkcs.pkcs7;

/**
 * Thrown when a PKCS#7 operation (sign, verify, seal, open, encrypt,
 * decrypt, digest) fails.
 */
public class PKCS7Exception extends Exception {

    /**
     * Constructs a PKCS7Exception with the given message.
     * @param msg the detail message.
     */
    public PKCS7Exception(String msg) {
        // Only the message is kept; callers here pass the cause as text.
        super(msg);
    }
}
