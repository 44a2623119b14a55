/* Stand-in for the vendor's com.lordara.asn1 package (not in this tree): a BIT STRING of whole octets. */
package com.lordara.asn1;

/** A BIT STRING value held as octets (no unused bits). */
public class ASN1BitString {
    private byte[] bytes;

    public ASN1BitString() {
    }

    public byte[] getAsByteArray() {
        return bytes;
    }

    public void setByteArray(byte[] b) {
        bytes = b;
    }
}
