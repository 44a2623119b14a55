package com.lordara.pki.util;

import java.util.Arrays;

/**
 * Orders byte arrays, e.g. the encodings of the members of a DER SET OF.
 */
public class ArrayComparator {

    /**
     * Compares two byte arrays octet by octet as unsigned values; a prefix
     * comes before the longer array.
     * @param a the first array.
     * @param b the second array.
     * @return a negative number, zero or a positive number as a is less than,
     *         equal to or greater than b.
     */
    public static int compare(byte[] a, byte[] b) {
        // Bytes compare as 0..255, so 0x80 sorts after 0x7F; a shorter prefix sorts first, and a
        // null array sorts before any array.
        return Arrays.compareUnsigned(a, b);
    }
}
