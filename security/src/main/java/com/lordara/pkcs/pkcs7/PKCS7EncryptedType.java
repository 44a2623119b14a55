package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.BERDecoder;
import com.lordara.asn1.DEREncoder;

/**
 * The common part of the encrypted PKCS#7 types (EnvelopedData,
 * SignedAndEnvelopedData, EncryptedData): the EncryptedContentInfo, the
 * state and the plain content.
 */
public abstract class PKCS7EncryptedType implements PKCS7Type {

    /** the encrypted content; made by the subclass constructor */
    protected EncryptedContentInfo encryptedContentInfo;

    /** 1 = plain, 2 = decrypted (opened), 3 = encrypted (sealed) */
    protected int status = 1;

    /** the decrypted content, a whole TLV, once decrypted */
    protected byte[] plainContent;

    /**
     * The content set by setContent, or decoded from plainContent by getContent; once present it
     * is returned as is and never decoded again.
     */
    private PKCS7Type content;

    /**
     * Sets the content to encrypt; its type becomes the content type of the
     * EncryptedContentInfo.
     * @param content the content.
     */
    public void setContent(PKCS7Type content) {
        this.content = content;
        // Keeps the EncryptedContentInfo content type in step with the content; content must not
        // be null, since its type is read here.
        encryptedContentInfo.setContentType(content.getType());
    }

    /**
     * @return the content set, or after decryption the content decoded from
     *         the plain content.
     * @throws PKCS7Exception when the plain content cannot be decoded.
     */
    public PKCS7Type getContent() throws PKCS7Exception {
        // Decodes at most once and caches the result; the type comes from the
        // EncryptedContentInfo, not from the bytes.
        if (content == null && plainContent != null) {
            try {
                PKCS7Type decoded = PKCS7Factory.getInstance(getContentType());
                decoded.decode(new BERDecoder(plainContent));
                content = decoded;
            } catch (ASN1Exception ex) {
                throw new PKCS7Exception(ex.toString());
            }
        }
        return content;
    }

    /**
     * @return the plain content after decryption, otherwise the DER encoding
     *         of the content set.
     * @throws PKCS7Exception when the content cannot be encoded.
     */
    public byte[] getPlainContent() throws PKCS7Exception {
        // Decrypted bytes take precedence, so after decryption they are returned even if
        // setContent was called.
        if (plainContent != null)
            return plainContent;
        try {
            DEREncoder enc = new DEREncoder();
            // Without plain content, a content must have been set.
            content.encode(enc);
            return enc.toByteArray();
        } catch (ASN1Exception ex) {
            throw new PKCS7Exception(ex.toString());
        }
    }

    /**
     * @return the content type of the EncryptedContentInfo.
     */
    public ASN1OID getContentType() {
        return encryptedContentInfo.getContentType();
    }
}
