/* Stand-in for the vendor's com.lordara.asn1 package (not in this tree): tag numbers. */
package com.lordara.asn1;

/**
 * Tags are the identifier octet without the constructed bit (0x20): universal n is n,
 * context-specific [n] is 0x80|n. Tag matching ignores the constructed bit.
 */
public final class ASN1Tag {
    private ASN1Tag() {
    }

    /** The tag of [n]. */
    public static int makeContextTag(int n) {
        return 0x80 | n;
    }

    /** The tag of [n] used as EXPLICIT; the same as {@link #makeContextTag(int)}. */
    public static int makeExplicitTag(int n) {
        return makeContextTag(n);
    }
}
