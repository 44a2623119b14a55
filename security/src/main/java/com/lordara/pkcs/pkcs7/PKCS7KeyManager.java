package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.useful.IssuerAndSerialNumber;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Gives the keys and certificates of the caller to the PKCS#7 types: the
 * private key that opens an envelope, and the certificate of a signer that
 * a SignedData does not carry.
 */
public interface PKCS7KeyManager {

    /**
     * @param iasn the issuer and serial number of a certificate.
     * @return the private key of that certificate, or null when there is none.
     */
    public PrivateKey getPrivateKey(IssuerAndSerialNumber iasn);

    /**
     * @param iasn the issuer and serial number of a certificate.
     * @return the certificate, or null when there is none.
     */
    public X509Certificate getCertificate(IssuerAndSerialNumber iasn);
}
