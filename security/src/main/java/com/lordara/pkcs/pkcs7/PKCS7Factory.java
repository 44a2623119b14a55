package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;

/**
 * The OIDs of the PKCS#7 content types, and the type made for each of them
 * when a ContentInfo is decoded.
 */
public class PKCS7Factory {

    /**
     * The PKCS#7 content types under 1.2.840.113549.1.7: arcs 1 to 6 are data, signedData,
     * envelopedData, signedAndEnvelopedData, digestedData and encryptedData.
     */
    public static final ASN1OID data = new ASN1OID("1.2.840.113549.1.7.1");
    public static final ASN1OID signedData = new ASN1OID("1.2.840.113549.1.7.2");
    public static final ASN1OID envelopedData = new ASN1OID("1.2.840.113549.1.7.3");
    public static final ASN1OID signedAndEnvelopedData = new ASN1OID("1.2.840.113549.1.7.4");
    public static final ASN1OID digestedData = new ASN1OID("1.2.840.113549.1.7.5");
    public static final ASN1OID encryptedData = new ASN1OID("1.2.840.113549.1.7.6");
    /**
     * The id-ct-TSTInfo content type of time-stamp tokens, which lies outside the PKCS#7 arc.
     */
    public static final ASN1OID tstInfoData = new ASN1OID("1.2.840.113549.1.9.16.1.4");

    /**
     * Returns a new, empty object of the content type given.
     * @param contentType the OID of the content type.
     * @return the empty object, to be decoded.
     * @throws ASN1Exception when the content type is not a PKCS#7 type.
     */
    public static PKCS7Type getInstance(ASN1OID contentType) throws ASN1Exception {
        // Each call returns a new object, so decoded state is never shared between messages.
        if (data.equals(contentType))
            return new Data();
        if (signedData.equals(contentType))
            return new SignedData();
        if (envelopedData.equals(contentType))
            return new EnvelopedData();
        if (signedAndEnvelopedData.equals(contentType))
            return new SignedAndEnvelopedData();
        if (digestedData.equals(contentType))
            return new DigestedData();
        if (encryptedData.equals(contentType))
            return new EncryptedData();
        if (tstInfoData.equals(contentType))
            return new TSTInfoData();
        // An ASN1Exception, so decode paths pass it through; getContent wraps it in a
        // PKCS7Exception.
        throw new ASN1Exception("unknown PKCS#7 content type: " + contentType);
    }
}
