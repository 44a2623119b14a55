package com.lordara.pki.util;

import java.util.HexFormat;

/**
 * Hexadecimal dumps of byte arrays.
 */
public class Hex {

    /**
     * Returns the bytes as lower-case hex digits, two per byte, without
     * separators.
     * @param data the bytes; may be null.
     * @return the hex string, or "null" when data is null.
     */
    public static String dumpHex(byte[] data) {
        if (data == null)
            return "null";
        // Each byte gives exactly two digits, so an empty array yields an empty string rather than
        // "null".
        return HexFormat.of().formatHex(data);
    }
}
