/* Stand-in for the vendor's com.lordara.asn1.useful package (not in this tree): an X.501 Attribute. */
package com.lordara.asn1.useful;

import java.util.ArrayList;
import java.util.List;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.ASN1Type;

/** Attribute ::= SEQUENCE { type OID, values SET OF ANY }; the values are kept as DER TLVs. */
public class Attribute implements ASN1Type {
    private ASN1OID type;
    private final List<byte[]> values = new ArrayList<>();

    public Attribute() {
    }

    /** @param nameOrOid a dictionary name ("localKeyId", ...) or a dotted OID */
    public Attribute(String nameOrOid) {
        setAttrName(nameOrOid);
    }

    public void setAttrName(String nameOrOid) {
        type = new ASN1OID(nameOrOid);
    }

    /** The dictionary name of the type, or its dotted OID. */
    public String getAttrName() {
        return type == null ? null : type.getName();
    }

    ASN1OID getType() {
        return type;
    }

    /** Appends one DER-encoded value. */
    public void add(byte[] derValue) {
        values.add(derValue);
    }

    /** The DER of value i. */
    public byte[] attributeAt(int i) {
        return values.get(i);
    }

    public void encode(ASN1Encoder enc) throws ASN1Exception {
        int id = enc.encodeSequence();
        enc.encodeObjectIdentifier(type);
        int set = enc.encodeSetOf();
        for (byte[] v : Attributes.sorted(values, enc)) {
            enc.encodeAny(v);
        }
        enc.endOf(set);
        enc.endOf(id);
    }

    public void decode(ASN1Decoder dec) throws ASN1Exception {
        values.clear();
        int id = dec.decodeSequence();
        type = dec.decodeObjectIdentifier();
        int set = dec.decodeSetOf();
        while (!dec.endOf(set)) {
            values.add(dec.decodeAnyAsByteArray());
        }
        dec.endOf(id);
    }
}
