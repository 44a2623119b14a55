/* Stand-in for the vendor's com.lordara.x509.X509CRLImpl (not in this tree): an X.509 CRL that is
   also an ASN1Type; the JDK's CertificateFactory parses it and does the work. */
package com.lordara.x509;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Set;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;

/**
 * An X.509 CRL read from its DER.
 */
public class X509CRLImpl extends X509CRL implements ASN1Type {

    private X509CRL crl;

    /** An empty CRL, to be filled by {@link #decode(ASN1Decoder)}. */
    public X509CRLImpl() {
    }

    public X509CRLImpl(byte[] der) throws CRLException {
        try {
            crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(der));
        } catch (CertificateException e) {
            throw new CRLException(e.toString());
        }
    }

    /** Writes the CRL's DER. */
    public void encode(ASN1Encoder enc) throws ASN1Exception {
        try {
            enc.encodeAny(crl.getEncoded());
        } catch (CRLException e) {
            throw new ASN1Exception(e.toString());
        }
    }

    /** Reads one CertificateList. */
    public void decode(ASN1Decoder dec) throws ASN1Exception {
        try {
            crl = new X509CRLImpl(dec.decodeAnyAsByteArray()).crl;
        } catch (CRLException e) {
            throw new ASN1Exception(e.toString());
        }
    }

    public byte[] getEncoded() throws CRLException {
        return crl.getEncoded();
    }

    public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException, InvalidKeyException,
            NoSuchProviderException, SignatureException {
        crl.verify(key);
    }

    public void verify(PublicKey key, String sigProvider) throws CRLException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        crl.verify(key, sigProvider);
    }

    public int getVersion() {
        return crl.getVersion();
    }

    public Principal getIssuerDN() {
        return crl.getIssuerDN();
    }

    public Date getThisUpdate() {
        return crl.getThisUpdate();
    }

    public Date getNextUpdate() {
        return crl.getNextUpdate();
    }

    public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) {
        return crl.getRevokedCertificate(serialNumber);
    }

    public Set<? extends X509CRLEntry> getRevokedCertificates() {
        return crl.getRevokedCertificates();
    }

    public byte[] getTBSCertList() throws CRLException {
        return crl.getTBSCertList();
    }

    public byte[] getSignature() {
        return crl.getSignature();
    }

    public String getSigAlgName() {
        return crl.getSigAlgName();
    }

    public String getSigAlgOID() {
        return crl.getSigAlgOID();
    }

    public byte[] getSigAlgParams() {
        return crl.getSigAlgParams();
    }

    public boolean isRevoked(Certificate cert) {
        return crl.isRevoked(cert);
    }

    public boolean hasUnsupportedCriticalExtension() {
        return crl.hasUnsupportedCriticalExtension();
    }

    public Set<String> getCriticalExtensionOIDs() {
        return crl.getCriticalExtensionOIDs();
    }

    public Set<String> getNonCriticalExtensionOIDs() {
        return crl.getNonCriticalExtensionOIDs();
    }

    public byte[] getExtensionValue(String oid) {
        return crl.getExtensionValue(oid);
    }

    public String toString() {
        return crl == null ? "X509CRLImpl (empty)" : crl.toString();
    }
}
