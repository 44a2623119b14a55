/* Stand-in for the vendor's com.lordara.asn1.useful package (not in this tree): X.509 Extensions. */
package com.lordara.asn1.useful;

import java.util.ArrayList;
import java.util.List;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;

/** Extensions ::= SEQUENCE OF Extension (or any SEQUENCE), its elements kept as DER TLVs. */
public class Extensions implements ASN1Type {
    private final List<byte[]> elements = new ArrayList<>();

    public Extensions() {
    }

    public void encode(ASN1Encoder enc) throws ASN1Exception {
        int id = enc.encodeSequence();
        for (byte[] e : elements) {
            enc.encodeAny(e);
        }
        enc.endOf(id);
    }

    public void decode(ASN1Decoder dec) throws ASN1Exception {
        elements.clear();
        int id = dec.decodeSequence();
        while (!dec.endOf(id)) {
            elements.add(dec.decodeAnyAsByteArray());
        }
    }
}
