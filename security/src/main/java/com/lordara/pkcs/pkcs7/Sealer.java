package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.IssuerAndSerialNumber;
import com.lordara.cryptox.Cipher;
import com.lordara.provider.crypto.spec.RSAOAEPParameterSpec;

import java.security.AlgorithmParameters;
import java.security.cert.X509Certificate;

/**
 * Encrypts the content-encryption key of an envelope with the RSA public key
 * of one recipient certificate, and gives the RecipientInfo for it.
 *
 * @see EnvelopedData
 * @see SignedAndEnvelopedData
 */
public class Sealer {
    private X509Certificate cert;
    /**
     * Replaced by each encryptKey call; null until the first one succeeds.
     */
    private RecipientInfo recipientInfo;

    /**
     * Constructs a Sealer for the recipient certificate given.
     * @param cert the certificate of the recipient.
     */
    public Sealer(X509Certificate cert) {
        this.cert = cert;
    }

    /**
     * Encrypts the key with RSA PKCS#1 v1.5 padding.
     * @param rawKey the content-encryption key.
     * @throws PKCS7Exception when the key cannot be encrypted.
     */
    public void encryptKey(byte[] rawKey) throws PKCS7Exception {
        // PKCS#1 v1.5; RSA encrypts a single block, so ECB names only that single-block mode.
        encryptKey(rawKey, "/ECB/PKCS1Padding");
    }

    /**
     * Encrypts the key with "RSA" followed by the mode and padding given.
     * @param rawKey the content-encryption key.
     * @param modeAndPadding e.g. "/ECB/PKCS1Padding", or null for the
     *                       provider's "RSA" default.
     * @throws PKCS7Exception when the key cannot be encrypted.
     */
    public void encryptKey(byte[] rawKey, String modeAndPadding) throws PKCS7Exception {
        // Null becomes an empty suffix, giving the plain "RSA" transformation, and no hash means
        // no OAEP parameters.
        encryptKey(rawKey, modeAndPadding == null ? "" : modeAndPadding, null);
    }

    /**
     * Encrypts the key with "RSA" followed by the session key padding
     * given; with a hash algorithm the padding is OAEP with that hash, and
     * the RecipientInfo declares RSAES-OAEP.
     * @param rawKey the content-encryption key.
     * @param sessionKeyPadding e.g. "/ECB/OAEPPadding", or null for
     *                          PKCS#1 v1.5.
     * @param signatureHashAlg the OAEP hash, e.g. "SHA1", or null.
     * @throws PKCS7Exception when the key cannot be encrypted.
     */
    public void encryptKey(byte[] rawKey, String sessionKeyPadding, String signatureHashAlg)
            throws PKCS7Exception {
        // A null padding always falls back to PKCS#1 v1.5, ignoring any hash given.
        if (sessionKeyPadding == null) {
            encryptKey(rawKey);
            return;
        }
        try {
            AlgorithmID keyEncAlg = new AlgorithmID("RSA", null);
            // The transformation is "RSA" plus the suffix, e.g. "RSA/ECB/PKCS1Padding", from the
            // Lordara provider.
            Cipher cipher = Cipher.getInstance(keyEncAlg.getAlgName() + sessionKeyPadding, "Lordara");
            if (signatureHashAlg != null) {
                // 1 is encrypt mode, as 2 is decrypt mode where the key is opened; the recipient
                // must decrypt with the same OAEP hash.
                cipher.init(1, cert.getPublicKey(), new RSAOAEPParameterSpec(signatureHashAlg, null));
                // the key is OAEP-encrypted: declare RSAES-OAEP with its hash
                AlgorithmParameters oaep = AlgorithmParameters.getInstance("OAEP");
                oaep.init(new RSAOAEPParameterSpec(signatureHashAlg, null));
                // 1.2.840.113549.1.1.7 is id-RSAES-OAEP; its parameters carry the OAEP spec,
                // including the hash.
                keyEncAlg = new AlgorithmID("1.2.840.113549.1.1.7", oaep.getEncoded());
            } else
                cipher.init(1, cert.getPublicKey());
            byte[] encryptedKey = cipher.doFinal(rawKey);

            IssuerAndSerialNumber iasn = new IssuerAndSerialNumber();
            // The recipient is named by the certificate's issuer and serial number, which
            // openAndVerify passes to its key manager.
            iasn.set(cert);
            recipientInfo = new RecipientInfo(iasn, keyEncAlg, encryptedKey);
        } catch (Exception ex) {
            // Any failure becomes a PKCS7Exception carrying the cause as text, e.g. an unknown
            // algorithm or a key too long for the modulus; recipientInfo then keeps its earlier
            // value.
            throw new PKCS7Exception(ex.toString());
        }
    }

    /**
     * @return the RecipientInfo made by the last encryptKey.
     */
    public RecipientInfo getRecipientInfo() {
        return recipientInfo;
    }
}
