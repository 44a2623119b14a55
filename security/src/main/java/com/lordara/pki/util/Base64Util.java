package com.lordara.pki.util;

import java.util.Base64;

/**
 * Base64 encoding of byte arrays.
 */
public class Base64Util {

    /**
     * @param data the bytes to encode.
     * @return the Base64 (RFC 4648) encoding, as ASCII bytes.
     */
    public static byte[] encode(byte[] data) {
        // Uses the basic alphabet with '=' padding and no line breaks; a null array throws
        // NullPointerException.
        return Base64.getEncoder().encode(data);
    }
}
