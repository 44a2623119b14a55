/* Stand-in for the vendor's com.lordara.asn1 package (not in this tree): the DER writer. */
package com.lordara.asn1;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * DER writer. It writes like {@link BEREncoder}; callers test {@code instanceof DEREncoder}
 * to sort SET OF members themselves.
 */
public class DEREncoder extends ASN1Encoder {

    public DEREncoder() {
    }

    /** The encoding of the values closed so far. */
    public byte[] toByteArray() throws ASN1Exception {
        return out.toByteArray();
    }

    /** Closes every value still open. */
    public void finish() throws ASN1Exception {
        closeAll();
    }

    /** Writes the OID of a dictionary name (or a dotted string). */
    public void encodeObjectIdentifier(String name) throws ASN1Exception {
        try {
            encodeObjectIdentifier(new ASN1OID(name));
        } catch (IllegalArgumentException e) {
            throw new ASN1Exception(e.getMessage());
        }
    }

    /** Writes a GeneralizedTime {@code YYYYMMDDHHMMSSZ} in GMT. */
    public void encodeGeneralizedTime(Date date) throws ASN1Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        writePrimitive(24, f.format(date).getBytes(java.nio.charset.StandardCharsets.US_ASCII));
    }
}
