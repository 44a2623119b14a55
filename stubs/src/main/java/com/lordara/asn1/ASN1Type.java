/* Stand-in for the vendor's com.lordara.asn1 package (not in this tree): a value that encodes and decodes itself. */
package com.lordara.asn1;

/** A value written to an {@link ASN1Encoder} and read from an {@link ASN1Decoder}. */
public interface ASN1Type {
    void encode(ASN1Encoder enc) throws ASN1Exception;

    void decode(ASN1Decoder dec) throws ASN1Exception;
}
