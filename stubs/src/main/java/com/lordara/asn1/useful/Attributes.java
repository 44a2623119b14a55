/* Stand-in for the vendor's com.lordara.asn1.useful package (not in this tree): a SET OF Attribute. */
package com.lordara.asn1.useful;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.DEREncoder;

/** Attributes ::= SET OF Attribute; sorted by encoding when written with a DEREncoder. */
public class Attributes implements ASN1Type {
    private final List<Attribute> attrs = new ArrayList<>();

    public Attributes() {
    }

    public void add(Attribute a) {
        attrs.add(a);
    }

    /** The attribute of that name or dotted OID, or null. */
    public Attribute get(String nameOrOid) {
        ASN1OID oid;
        try {
            oid = new ASN1OID(nameOrOid);
        } catch (IllegalArgumentException e) {
            return null;
        }
        for (Attribute a : attrs) {
            if (oid.equals(a.getType())) {
                return a;
            }
        }
        return null;
    }

    public Enumeration<Attribute> elements() {
        return Collections.enumeration(attrs);
    }

    public void clear() {
        attrs.clear();
    }

    public void encode(ASN1Encoder enc) throws ASN1Exception {
        int set = enc.encodeSetOf();
        List<byte[]> der = new ArrayList<>();
        for (Attribute a : attrs) {
            DEREncoder e = new DEREncoder();
            a.encode(e);
            der.add(e.toByteArray());
        }
        for (byte[] b : sorted(der, enc)) {
            enc.encodeAny(b);
        }
        enc.endOf(set);
    }

    public void decode(ASN1Decoder dec) throws ASN1Exception {
        attrs.clear();
        int set = dec.decodeSetOf();
        while (!dec.endOf(set)) {
            Attribute a = new Attribute();
            a.decode(dec);
            attrs.add(a);
        }
    }

    /** The encodings in DER SET OF order when enc is a DEREncoder, else as they are. */
    static List<byte[]> sorted(List<byte[]> der, ASN1Encoder enc) {
        if (!(enc instanceof DEREncoder)) {
            return der;
        }
        List<byte[]> s = new ArrayList<>(der);
        s.sort((a, b) -> {
            for (int i = 0; i < a.length && i < b.length; i++) {
                if (a[i] != b[i]) {
                    return (a[i] & 0xFF) - (b[i] & 0xFF);
                }
            }
            return a.length - b.length;
        });
        return s;
    }
}
