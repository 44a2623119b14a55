package com.lordara.pkcs.pkcs8.spec;

import com.lordara.asn1.ASN1Exception;
import com.lordara.pkcs.pkcs8.PrivateKeyInfo;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * A PKCS#8 key spec that finds the KeyFactory of the key's algorithm.
 */
public class EnhancedPKCS8EncodedKeySpec extends PKCS8EncodedKeySpec {

    public EnhancedPKCS8EncodedKeySpec(byte[] encodedKey) {
        super(encodedKey);
    }

    /**
     * @return a KeyFactory for the algorithm named in the encoding
     * @throws InvalidKeySpecException when the encoding is not PKCS#8
     */
    public KeyFactory getKeyFactory()
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        try {
            // The encoding is parsed as a PrivateKeyInfo only to learn the algorithm name. The
            // KeyFactory comes from the installed providers, and a parse error becomes an
            // InvalidKeySpecException.
            return KeyFactory.getInstance(new PrivateKeyInfo(getEncoded()).getAlgorithm());
        } catch (ASN1Exception e) {
            throw new InvalidKeySpecException(e.toString());
        }
    }
}
