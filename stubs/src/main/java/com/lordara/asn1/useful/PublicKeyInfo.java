/* Stand-in for the vendor's com.lordara.asn1.useful package (not in this tree): SubjectPublicKeyInfo. */
package com.lordara.asn1.useful;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.DERDecoder;

/** SubjectPublicKeyInfo, kept as its DER. */
public class PublicKeyInfo implements ASN1Type {
    private byte[] spki;

    public PublicKeyInfo() {
    }

    /** @throws InvalidKeyException when the key has no X.509 encoding */
    public void setPublicKey(PublicKey key) throws InvalidKeyException {
        byte[] b = key.getEncoded();
        if (b == null || !"X.509".equals(key.getFormat())) {
            throw new InvalidKeyException("public key without an X.509 encoding");
        }
        spki = b;
    }

    /** The key, made by the KeyFactory of its algorithm's name. */
    public PublicKey getPublicKey() throws ASN1Exception, GeneralSecurityException {
        DERDecoder dec = new DERDecoder(getEncoded());
        dec.decodeSequence();
        AlgorithmID aid = new AlgorithmID();
        aid.decode(dec);
        return KeyFactory.getInstance(aid.getAlgName()).generatePublic(new X509EncodedKeySpec(spki));
    }

    /** SHA-1 of the subjectPublicKey bits, or null when there is no key. */
    public byte[] getPublicKeyAsIdentifier() {
        if (spki == null) {
            return null;
        }
        try {
            DERDecoder dec = new DERDecoder(spki);
            dec.decodeSequence();
            dec.decodeAnyAsByteArray();
            return MessageDigest.getInstance("SHA-1").digest(dec.decodeBitString().getAsByteArray());
        } catch (ASN1Exception | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The DER of the SubjectPublicKeyInfo. */
    public byte[] getEncoded() throws ASN1Exception {
        if (spki == null) {
            throw new ASN1Exception("no public key");
        }
        return spki;
    }

    public void encode(ASN1Encoder enc) throws ASN1Exception {
        enc.encodeAny(getEncoded());
    }

    public void decode(ASN1Decoder dec) throws ASN1Exception {
        spki = dec.decodeAnyAsByteArray();
    }
}
