/*
 * Represents PKCS #7 encrypted data as a sequence of an integer version followed by an
 * EncryptedContentInfo, encoded and decoded in that order. Encryption takes the inherited plain
 * content, skips its tag and length header, and passes the value bytes with a key or cipher to
 * EncryptedContentInfo. Decryption stores the result back as plain content, and the inherited
 * status records which step last succeeded.
 */
package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.cryptox.Cipher;

import javax.crypto.SecretKey;

public class EncryptedData extends PKCS7EncryptedType {

    private int version;

    /**
     * Each new instance starts at version 0 with an empty EncryptedContentInfo, so decode can fill
     * it in place.
     */
    public EncryptedData() {
        version = 0;
        encryptedContentInfo = new EncryptedContentInfo();
    }

    public void encode(ASN1Encoder enc) throws ASN1Exception {
        int seqId = enc.encodeSequence(true);

        enc.encodeInteger(version);
        encryptedContentInfo.encode(enc);
        enc.endOf(seqId);
    }


    public void decode(ASN1Decoder dec) throws ASN1Exception {
        int seqId = dec.decodeSequence();

        version = dec.decodeIntegerAsInt();
        encryptedContentInfo.decode(dec);
        dec.endOf(seqId);
    }

    /**
     * Returns the offset of the value bytes, assuming a one-byte tag and at least two bytes of
     * input.
     */
    private int extractValue(byte[] rawContent) {
        /*
         * 암호화되어질 실제 data부분을 추출하기 위해 tag와 length 부분을
         * 제거한다.
         */
        int idx = 2;

        // A length byte of 0x82 gives offset 2 + 2 = 4, while a short form such as 0x10, or 0x80,
        // keeps offset 2.
        if (rawContent[1] != (byte)0x80)
        {
            if ((rawContent[1] & 0x80) != 0)
            {
                idx += (rawContent[1] & 0x7F);
            }
        }

        return idx;
    }

    public void encrypt(AlgorithmID contentEncAlg, SecretKey key) throws PKCS7Exception {
        encryptedContentInfo.setContentEncryptionAlgorithm(contentEncAlg);
        try {
            byte[] buffer = getPlainContent();
            int offset = extractValue(buffer);
            // Only the bytes after the header are encrypted, so the length is the buffer length
            // minus that offset.
            encryptedContentInfo.encrypt(key, buffer, offset, buffer.length-offset);

            status = 3; // encrypted
        } catch (PKCS7Exception ex) {
            // A PKCS7Exception passes through unchanged, and any other failure is wrapped with its
            // toString text.
            throw ex;
        } catch (Exception ex) {
            throw new PKCS7Exception(ex.toString());
        }
    }

    public void encrypt(AlgorithmID contentEncAlg, Cipher cip) throws PKCS7Exception {
        encryptedContentInfo.setContentEncryptionAlgorithm(contentEncAlg);
        try {
            byte[] buffer = getPlainContent();
            int offset = extractValue(buffer);
            encryptedContentInfo.encrypt(cip, buffer, offset, buffer.length-offset);
            status = 3;
        } catch (PKCS7Exception ex) {
            throw ex;
        } catch (Exception ex) {
            throw new PKCS7Exception(ex.toString());
        }
    }

    public void decrypt(SecretKey key) throws PKCS7Exception {
        try {
            this.plainContent = encryptedContentInfo.decrypt(key);
            status = 2; // decrypted
        } catch (PKCS7Exception ex) {
            throw ex;
        } catch (Exception ex) {
            throw new PKCS7Exception(ex.toString());
        }
    }

    public void decrypt(Cipher cip) throws PKCS7Exception {
        try {
            // On failure, plainContent and status keep their previous values.
            this.plainContent = encryptedContentInfo.decrypt(cip);
            status = 2;
        } catch (PKCS7Exception ex) {
            throw ex;
        } catch (Exception ex) {
            throw new PKCS7Exception(ex.toString());
        }
    }

    public AlgorithmID getContentEncryptionAlgorithm() {
        return encryptedContentInfo.getContentEncryptionAlgorithm();
    }

    public ASN1OID getType() {
        return PKCS7Factory.encryptedData;
    }
}
