/* Stand-in for the vendor's com.lordara.asn1 package (not in this tree): the checked ASN.1 error. */
package com.lordara.asn1;

/** Raised when an ASN.1 value cannot be encoded or decoded. */
public class ASN1Exception extends Exception {
    private static final long serialVersionUID = 1L;

    public ASN1Exception(String msg) {
        super(msg);
    }
}
