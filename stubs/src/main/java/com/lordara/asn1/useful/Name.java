/* Stand-in for the vendor's com.lordara.asn1.useful package (not in this tree): an X.501 Name. */
package com.lordara.asn1.useful;

import java.security.Principal;
import java.util.Arrays;

import javax.security.auth.x500.X500Principal;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;

/**
 * A distinguished name, set from a string such as {@code CN=Alice,O=Lordara,C=KR} or decoded
 * from DER (kept as it is); its string form is RFC 2253.
 */
public class Name implements ASN1Type, Principal {
    private static final byte[] EMPTY = {0x30, 0};

    private byte[] der = EMPTY;

    public Name() {
    }

    /** @throws IllegalArgumentException for a malformed DN */
    public void set(String dn) {
        der = new X500Principal(dn).getEncoded();
    }

    /** The DER of the name. */
    public byte[] getEncoded() {
        return der.clone();
    }

    public String getName() {
        return new X500Principal(der).getName();
    }

    public void encode(ASN1Encoder enc) throws ASN1Exception {
        enc.encodeAny(der);
    }

    public void decode(ASN1Decoder dec) throws ASN1Exception {
        byte[] b = dec.decodeAnyAsByteArray();
        try {
            new X500Principal(b);
        } catch (IllegalArgumentException e) {
            throw new ASN1Exception("bad Name: " + e.getMessage());
        }
        der = b;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Name && Arrays.equals(der, ((Name) o).der);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(der);
    }

    @Override
    public String toString() {
        return getName();
    }
}
