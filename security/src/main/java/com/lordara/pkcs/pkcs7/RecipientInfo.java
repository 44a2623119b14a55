package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.IssuerAndSerialNumber;

/**
 * The content-encryption key of an envelope, encrypted for one recipient.
 * <pre>
 * RecipientInfo ::= SEQUENCE {
 *   version Version,
 *   issuerAndSerialNumber IssuerAndSerialNumber,
 *   keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,
 *   encryptedKey EncryptedKey }
 *
 * EncryptedKey ::= OCTET STRING
 * </pre>
 *
 * @see Sealer
 */
public class RecipientInfo implements ASN1Type {
    /**
     * Starts at 0; decode overwrites it with the value read, and encode writes back whatever was
     * decoded.
     */
    private int version = 0;
    private IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber();
    private AlgorithmID keyEncryptionAlgorithm = new AlgorithmID();
    private byte[] encryptedKey;
    /**
     * Never encoded; it only holds a key decrypted by a caller of setRawKey.
     */
    private byte[] rawKey;

    /**
     * Constructs an empty RecipientInfo, to be decoded.
     */
    public RecipientInfo() {
    }

    /**
     * Package-private: Sealer makes it after encrypting the key, and version stays 0.
     */
    RecipientInfo(IssuerAndSerialNumber iasn, AlgorithmID keyEncAlg, byte[] encryptedKey) {
        this.issuerAndSerialNumber = iasn;
        this.keyEncryptionAlgorithm = keyEncAlg;
        this.encryptedKey = encryptedKey;
    }

    /**
     * @return the issuer and serial number of the recipient certificate.
     */
    public IssuerAndSerialNumber getIssuerAndSerialNumber() {
        return issuerAndSerialNumber;
    }

    /**
     * @return the algorithm the content-encryption key is encrypted with.
     */
    public AlgorithmID getKeyEncryptionAlgorithm() {
        return keyEncryptionAlgorithm;
    }

    /**
     * @return the encrypted content-encryption key.
     */
    public byte[] getEncryptedKey() {
        return encryptedKey;
    }

    /**
     * Keeps the content-encryption key once it has been decrypted.
     * @param rawKey the decrypted key.
     */
    public void setRawKey(byte[] rawKey) {
        this.rawKey = rawKey;
    }

    /**
     * Fields are written in SEQUENCE order, which must match decode.
     */
    public void encode(ASN1Encoder enc) throws ASN1Exception {
        int seqId = enc.encodeSequence();
        enc.encodeInteger(version);
        issuerAndSerialNumber.encode(enc);
        keyEncryptionAlgorithm.encode(enc);
        enc.encodeOctetString(encryptedKey);
        enc.endOf(seqId);
    }

    /**
     * Decodes into the existing issuerAndSerialNumber and keyEncryptionAlgorithm objects, so
     * decoding again reuses them.
     */
    public void decode(ASN1Decoder dec) throws ASN1Exception {
        int seqId = dec.decodeSequence();
        version = dec.decodeIntegerAsInt();
        issuerAndSerialNumber.decode(dec);
        keyEncryptionAlgorithm.decode(dec);
        encryptedKey = dec.decodeOctetString();
        dec.endOf(seqId);
    }
}
