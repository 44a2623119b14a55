package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.ASN1Type;

/**
 * A PKCS#7 content type: Data, SignedData, EnvelopedData,
 * SignedAndEnvelopedData, DigestedData or EncryptedData.
 *
 * @see PKCS7Factory
 */
public interface PKCS7Type extends ASN1Type {

    /**
     * Sets the inner content of this type.
     * @param content the content.
     */
    public void setContent(PKCS7Type content);

    /**
     * @return the OID of this content type.
     */
    public ASN1OID getType();

    /**
     * @return the OID of the inner content type.
     */
    public ASN1OID getContentType();

    /**
     * @return the inner content.
     * @throws PKCS7Exception when the content cannot be read.
     */
    public PKCS7Type getContent() throws PKCS7Exception;
}
