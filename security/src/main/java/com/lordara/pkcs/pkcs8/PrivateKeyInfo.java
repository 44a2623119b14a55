/*
 * Models a PKCS#8 PrivateKeyInfo, read from DER bytes or from a key's PKCS#8 encoding and written
 * back as DER. Both byte-based constructors go through decode, which replaces every field, and
 * getEncoded runs encode into a fresh DER encoder. The optional attributes travel under implicit
 * context tag 0 and are written only when set.
 */
package com.lordara.pkcs.pkcs8;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Tag;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.Attributes;

import java.security.PrivateKey;

/**
 * PKCS#8 PrivateKeyInfo.
 * <pre>
 * PrivateKeyInfo ::= SEQUENCE {
 *     version              INTEGER,
 *     privateKeyAlgorithm  AlgorithmIdentifier,
 *     privateKey           OCTET STRING,
 *     attributes           [0] IMPLICIT Attributes OPTIONAL
 * }
 * </pre>
 */
public class PrivateKeyInfo implements ASN1Type {
    /**
     * Defaults to 0, but decode keeps whatever version was read, so re-encoding writes that value
     * back.
     */
    private int version = 0;
    private AlgorithmID algorithm = new AlgorithmID();
    private byte[] privateKey;
    private Attributes attributes;

    public PrivateKeyInfo() {
    }

    /**
     * @param encoded the DER encoding
     */
    public PrivateKeyInfo(byte[] encoded) throws ASN1Exception {
        decode(new DERDecoder(encoded));
    }

    /**
     * @param key a private key with a PKCS#8 encoding
     */
    public PrivateKeyInfo(PrivateKey key) throws ASN1Exception {
        // The key's getEncoded must yield PKCS#8 bytes; other encodings fail in decode with
        // ASN1Exception.
        this(key.getEncoded());
    }

    /**
     * @return the name of the key's algorithm, e.g. "RSA"
     */
    public String getAlgorithm() {
        return algorithm.getAlgName();
    }

    /**
     * @return the DER encoding
     */
    public byte[] getEncoded() throws ASN1Exception {
        DEREncoder enc = new DEREncoder();
        encode(enc);
        return enc.toByteArray();
    }

    public void encode(ASN1Encoder enc) throws ASN1Exception {
        int id = enc.encodeSequence();
        enc.encodeInteger(version);
        algorithm.encode(enc);
        enc.encodeOctetString(privateKey);
        if (attributes != null) {
            // Implicit tagging puts context tag 0 in place of the Attributes' own tag, matching
            // the [0] IMPLICIT field.
            enc.nextIsImplicit(ASN1Tag.makeContextTag(0));
            attributes.encode(enc);
        }
        enc.endOf(id);
    }

    public void decode(ASN1Decoder dec) throws ASN1Exception {
        int id = dec.decodeSequence();
        version = dec.decodeIntegerAsInt();
        algorithm = new AlgorithmID();
        algorithm.decode(dec);
        privateKey = dec.decodeOctetString();
        // Cleared first so that an object decoded twice keeps no attributes from the earlier
        // input.
        attributes = null;
        // When nextIsOptional reports false, a [0] element follows and is decoded as Attributes.
        if (!dec.nextIsOptional(ASN1Tag.makeContextTag(0))) {
            dec.nextIsImplicit(ASN1Tag.makeContextTag(0));
            attributes = new Attributes();
            attributes.decode(dec);
        }
        dec.endOf(id);
    }
}
