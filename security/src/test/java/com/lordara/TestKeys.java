/*
 * Builds a fresh 2048-bit RSA key pair and an X.509 certificate for it when constructed. The
 * certificate is signed with its own private key, or with the issuer's, so a chain comes from
 * passing the CA's TestKeys to the next constructor. As a PKCS7KeyManager it gives back its key or
 * certificate only when the request names its own certificate's serial number.
 */
package com.lordara;

import com.lordara.asn1.useful.IssuerAndSerialNumber;
import com.lordara.pkcs.pkcs7.PKCS7KeyManager;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** An RSA key pair with a certificate, self-signed or issued by another; the key manager of its owner. */
public class TestKeys implements PKCS7KeyManager {
    /**
     * Shared by all instances and bumped once per certificate, so certificates made in one run get
     * different serial numbers, starting from the clock in milliseconds.
     */
    private static long serial = System.currentTimeMillis();
    public final KeyPair pair;
    public final X509Certificate cert;

    public TestKeys(String cn) throws Exception {
        this(cn, null);
    }

    public TestKeys(String cn, TestKeys issuer) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        pair = kpg.generateKeyPair();
        X500Principal name = new X500Principal("CN=" + cn);
        long now = System.currentTimeMillis();
        // Valid from one hour before now (3600000 ms) to one day after (86400000 ms).
        cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                issuer == null ? name : issuer.cert.getSubjectX500Principal(), BigInteger.valueOf(serial++),
                new Date(now - 3600000L), new Date(now + 86400000L), name, pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build((issuer == null ? this : issuer).pair.getPrivate())));
    }

    public PrivateKey getPrivateKey(IssuerAndSerialNumber iasn) {
        return cert.getSerialNumber().equals(iasn.getSerialNumber()) ? pair.getPrivate() : null;
    }

    public X509Certificate getCertificate(IssuerAndSerialNumber iasn) {
        return cert.getSerialNumber().equals(iasn.getSerialNumber()) ? cert : null;
    }
}
