/* Stand-in for the vendor's com.lordara.asn1.useful package (not in this tree): AlgorithmIdentifier. */
package com.lordara.asn1.useful;

import java.util.Arrays;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.ASN1Type;

/**
 * AlgorithmIdentifier ::= SEQUENCE { algorithm OID, parameters ANY OPTIONAL }.
 * The algorithm is named as in {@link com.lordara.asn1.OIDDictionary} ("SHA1", "RSA",
 * "SEED/CBC", ...); the parameters are kept as their DER TLV.
 */
public class AlgorithmID implements ASN1Type, Cloneable {
    private static final byte[] NULL = {5, 0};

    private ASN1OID alg;
    private byte[] params;

    public AlgorithmID() {
    }

    /** @throws IllegalArgumentException for a name that is neither known nor a dotted OID */
    public AlgorithmID(String name) {
        this(name, null);
    }

    public AlgorithmID(String name, byte[] derParams) {
        alg = new ASN1OID(name);
        params = derParams;
    }

    public ASN1OID getAlg() {
        return alg;
    }

    /** The dictionary name, or the dotted OID when the algorithm has no name. */
    public String getAlgName() {
        return alg == null ? null : alg.getName();
    }

    /** The DER of the parameters (may be NULL, 05 00), or null when absent. */
    public byte[] getParameter() {
        return params;
    }

    /** True when there are parameters other than NULL. */
    public boolean hasParameter() throws ASN1Exception {
        return params != null && !Arrays.equals(params, NULL);
    }

    public void setAlgorithm(String name) {
        alg = new ASN1OID(name);
    }

    public void setParameter(byte[] der) {
        params = der;
    }

    public void encode(ASN1Encoder enc) throws ASN1Exception {
        int id = enc.encodeSequence();
        enc.encodeObjectIdentifier(alg);
        enc.encodeAny(params != null ? params : NULL);
        enc.endOf(id);
    }

    public void decode(ASN1Decoder dec) throws ASN1Exception {
        int id = dec.decodeSequence();
        alg = dec.decodeObjectIdentifier();
        params = dec.endOf(id) ? null : dec.decodeAnyAsByteArray();
        dec.endOf(id);
    }

    @Override
    public Object clone() {
        try {
            AlgorithmID c = (AlgorithmID) super.clone();
            c.params = params == null ? null : params.clone();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    /** Equal when the OIDs and the parameters are equal (absent and NULL parameters alike). */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AlgorithmID)) {
            return false;
        }
        AlgorithmID a = (AlgorithmID) o;
        return java.util.Objects.equals(alg, a.alg)
            && Arrays.equals(params == null ? NULL : params, a.params == null ? NULL : a.params);
    }

    @Override
    public int hashCode() {
        return alg == null ? 0 : alg.hashCode();
    }
}
