/* Stand-in for the vendor's com.lordara.asn1.useful package (not in this tree): base of self-encoding objects. */
package com.lordara.asn1.useful;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.DEREncoder;

/**
 * An ASN.1 object with its DER encoding. Subclasses keep {@code encoded} and {@code modified}
 * up to date and decide when to ask for a fresh encoding.
 */
public abstract class ASN1Object implements ASN1Type {
    /** The last DER encoding, or null. */
    protected byte[] encoded;
    /** True when the encoding no longer matches the object. */
    protected boolean modified;

    public ASN1Object() {
    }

    /** DER-encodes the object afresh, stores the result in {@code encoded} and clears {@code modified}. */
    public byte[] getEncoded() throws ASN1Exception {
        DEREncoder enc = new DEREncoder();
        encode(enc);
        enc.finish();
        encoded = enc.toByteArray();
        modified = false;
        return encoded;
    }
}
