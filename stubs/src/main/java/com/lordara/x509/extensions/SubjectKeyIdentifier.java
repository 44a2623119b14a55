/* Stand-in for the vendor's com.lordara.x509.extensions.SubjectKeyIdentifier (not in this tree):
   the key identifier of the X.509 SubjectKeyIdentifier extension (2.5.29.14). */
package com.lordara.x509.extensions;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.DERDecoder;

/**
 * A subject key identifier, computed from a public key (SHA-1 of the subjectPublicKey bits,
 * RFC 5280 method 1) or read from an extension value.
 */
public class SubjectKeyIdentifier {

    private final byte[] kid;

    public SubjectKeyIdentifier(PublicKey key) throws InvalidKeyException {
        try {
            byte[] bits = SubjectPublicKeyInfo.getInstance(key.getEncoded()).getPublicKeyData().getBytes();
            kid = MessageDigest.getInstance("SHA-1").digest(bits);
        } catch (NoSuchAlgorithmException | RuntimeException e) {
            throw new InvalidKeyException(e.toString());
        }
    }

    /**
     * @param extValue the value as {@code X509Certificate.getExtensionValue("2.5.29.14")} gives it:
     *                 an OCTET STRING around the extension's OCTET STRING
     */
    public SubjectKeyIdentifier(byte[] extValue) throws ASN1Exception {
        kid = new DERDecoder(new DERDecoder(extValue).decodeOctetString()).decodeOctetString();
    }

    public byte[] getKID() {
        return kid.clone();
    }
}
