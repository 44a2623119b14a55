package com.lordara.pkcs.pkcs8;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.cryptox.Cipher;
import com.lordara.cryptox.SecretKey;
import com.lordara.cryptox.SecretKeyFactory;
import com.lordara.cryptox.spec.PBEKeySpec;
import com.lordara.cryptox.spec.PBEParameterSpec;
import com.lordara.pkcs.pkcs8.spec.EnhancedPKCS8EncodedKeySpec;
import com.lordara.provider.pkcs.pkcs5.PBEKey;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;

/**
 * PKCS#8 EncryptedPrivateKeyInfo.
 * <pre>
 * EncryptedPrivateKeyInfo ::= SEQUENCE {
 *     encryptionAlgorithm  AlgorithmIdentifier,
 *     encryptedData        OCTET STRING
 * }
 * </pre>
 * The algorithm is a password-based cipher (e.g. "PBEWithSHAAnd3KeyTripleDES")
 * whose parameters begin with the salt and the iteration count, as the PKCS#12
 * PBE parameters and the PEOBE parameters do.
 */
public class EncryptedPrivateKeyInfo implements ASN1Type {
    private AlgorithmID algorithmID = new AlgorithmID();
    private byte[] encryptedData;

    public EncryptedPrivateKeyInfo() {
    }

    /**
     * @param encoded the DER encoding
     */
    public EncryptedPrivateKeyInfo(byte[] encoded) throws ASN1Exception {
        decode(new DERDecoder(encoded));
    }

    /**
     * Encrypts the private key with a password.
     *
     * @param pki the private key
     * @param keySpec the password
     * @param alg the cipher with its parameters (salt, iteration count, ...)
     */
    public EncryptedPrivateKeyInfo(PrivateKeyInfo pki, PBEKeySpec keySpec,
            AlgorithmID alg) throws ASN1Exception, GeneralSecurityException {
        // The identifier is cloned, so the caller's object is not held by this instance.
        algorithmID = (AlgorithmID) alg.clone();
        // Mode 1 encrypts. The plaintext is the DER encoding of the PrivateKeyInfo.
        encryptedData = cipher(1, algorithmID, keySpec).doFinal(pki.getEncoded());
    }

    public AlgorithmID getAlgorithmID() {
        return algorithmID;
    }

    public void setAlgorithmID(AlgorithmID algorithmID) {
        this.algorithmID = algorithmID;
    }

    public byte[] getEncryptedData() {
        return encryptedData;
    }

    public void setEncryptedData(byte[] encryptedData) {
        this.encryptedData = encryptedData;
    }

    /**
     * Decrypts the private key with a password.
     *
     * @param keySpec the password
     * @return the private key
     */
    public PrivateKey decrypt(PBEKeySpec keySpec)
            throws ASN1Exception, GeneralSecurityException {
        // The decrypted bytes must be PrivateKeyInfo DER. The algorithm named inside them picks
        // the KeyFactory, so a wrong password fails here or in doFinal.
        EnhancedPKCS8EncodedKeySpec spec = new EnhancedPKCS8EncodedKeySpec(
                cipher(2, algorithmID, keySpec).doFinal(encryptedData));
        return spec.getKeyFactory().generatePrivate(spec);
    }

    /**
     * The cipher of a password-based algorithm whose parameters begin with
     * the salt and the iteration count, set up for mode (1 encrypt, 2 decrypt).
     */
    public static Cipher cipher(int mode, AlgorithmID algorithmID, PBEKeySpec keySpec)
            throws ASN1Exception, GeneralSecurityException {
        // Only the leading salt and iteration count are read, and the sequence is never closed.
        // Trailing fields, such as those of the PEOBE parameters, are therefore allowed.
        DERDecoder dec = new DERDecoder(algorithmID.getParameter());
        dec.decodeSequence();
        PBEParameterSpec params = new PBEParameterSpec(dec.decodeOctetString(),
                dec.decodeIntegerAsInt());

        String algorithm = algorithmID.getAlgName();
        // No provider is named, so the key factory and cipher come from the installed providers in
        // their usual order.
        SecretKey key = SecretKeyFactory.getInstance(algorithm).generateSecret(keySpec);
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(mode, key, params);
        // The cipher has already taken the key in init, so the key material can be cleared. Keys
        // of other types are left as they are.
        if (key instanceof PBEKey) {
            ((PBEKey) key).zeroize();
        }
        return cipher;
    }

    public void encode(ASN1Encoder enc) throws ASN1Exception {
        int id = enc.encodeSequence();
        algorithmID.encode(enc);
        enc.encodeOctetString(encryptedData);
        enc.endOf(id);
    }

    public void decode(ASN1Decoder dec) throws ASN1Exception {
        int id = dec.decodeSequence();
        // A fresh AlgorithmID is used, so nothing decoded earlier carries over.
        algorithmID = new AlgorithmID();
        algorithmID.decode(dec);
        encryptedData = dec.decodeOctetString();
        dec.endOf(id);
    }
}
