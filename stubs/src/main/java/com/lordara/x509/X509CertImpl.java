/* Stand-in for the vendor's com.lordara.x509.X509CertImpl (not in this tree): an X.509 certificate
   that is also an ASN1Type; the JDK's CertificateFactory parses it and does the work. */
package com.lordara.x509;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.useful.Name;

/**
 * An X.509 certificate read from its DER; getSubjectDN and getIssuerDN give a {@link Name}.
 */
public class X509CertImpl extends X509Certificate implements ASN1Type {

    private static final long serialVersionUID = 1L;

    private X509Certificate cert;

    /** An empty certificate, to be filled by {@link #decode(ASN1Decoder)}. */
    public X509CertImpl() {
    }

    public X509CertImpl(byte[] der) throws CertificateException {
        cert = (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(der));
    }

    /** Writes the certificate's DER. */
    public void encode(ASN1Encoder enc) throws ASN1Exception {
        try {
            enc.encodeAny(cert.getEncoded());
        } catch (CertificateEncodingException e) {
            throw new ASN1Exception(e.toString());
        }
    }

    /** Reads one Certificate. */
    public void decode(ASN1Decoder dec) throws ASN1Exception {
        try {
            cert = new X509CertImpl(dec.decodeAnyAsByteArray()).cert;
        } catch (CertificateException e) {
            throw new ASN1Exception(e.toString());
        }
    }

    static Name toName(X500Principal p) {
        try {
            Name n = new Name();
            n.decode(new DERDecoder(p.getEncoded()));
            return n;
        } catch (ASN1Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }

    public Name getSubjectDN() {
        return toName(cert.getSubjectX500Principal());
    }

    public Name getIssuerDN() {
        return toName(cert.getIssuerX500Principal());
    }

    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        cert.checkValidity();
    }

    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        cert.checkValidity(date);
    }

    public int getVersion() {
        return cert.getVersion();
    }

    public BigInteger getSerialNumber() {
        return cert.getSerialNumber();
    }

    public Date getNotBefore() {
        return cert.getNotBefore();
    }

    public Date getNotAfter() {
        return cert.getNotAfter();
    }

    public byte[] getTBSCertificate() throws CertificateEncodingException {
        return cert.getTBSCertificate();
    }

    public byte[] getSignature() {
        return cert.getSignature();
    }

    public String getSigAlgName() {
        return cert.getSigAlgName();
    }

    public String getSigAlgOID() {
        return cert.getSigAlgOID();
    }

    public byte[] getSigAlgParams() {
        return cert.getSigAlgParams();
    }

    public boolean[] getIssuerUniqueID() {
        return cert.getIssuerUniqueID();
    }

    public boolean[] getSubjectUniqueID() {
        return cert.getSubjectUniqueID();
    }

    public boolean[] getKeyUsage() {
        return cert.getKeyUsage();
    }

    public int getBasicConstraints() {
        return cert.getBasicConstraints();
    }

    public boolean hasUnsupportedCriticalExtension() {
        return cert.hasUnsupportedCriticalExtension();
    }

    public Set<String> getCriticalExtensionOIDs() {
        return cert.getCriticalExtensionOIDs();
    }

    public Set<String> getNonCriticalExtensionOIDs() {
        return cert.getNonCriticalExtensionOIDs();
    }

    public byte[] getExtensionValue(String oid) {
        return cert.getExtensionValue(oid);
    }

    public byte[] getEncoded() throws CertificateEncodingException {
        return cert.getEncoded();
    }

    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        cert.verify(key);
    }

    public void verify(PublicKey key, String sigProvider) throws CertificateException,
            NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        cert.verify(key, sigProvider);
    }

    public PublicKey getPublicKey() {
        return cert.getPublicKey();
    }

    public String toString() {
        return cert == null ? "X509CertImpl (empty)" : cert.toString();
    }
}
