/* Stand-in for the vendor's com.lordara.asn1 package (not in this tree): the DER reader. */
package com.lordara.asn1;

/** Reader of DER bytes; BER is accepted too. */
public class DERDecoder extends ASN1Decoder {

    public DERDecoder(byte[] data) throws ASN1Exception {
        super(data);
        if (data == null) {
            throw new ASN1Exception("no data");
        }
    }
}
