package com.lordara.pki.pkcs12;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** RSA keys and certificates for the key store tests. */
public final class TestPki {

    public static KeyPair rsa() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        return g.generateKeyPair();
    }

    /** A certificate of key for subject, signed by issuerKey (self-signed when issuer is null). */
    public static X509Certificate cert(String subject, KeyPair key, String issuer, PrivateKey issuerKey)
            throws Exception {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(
            new X500Name(issuer == null ? subject : issuer), BigInteger.valueOf(now),
            new Date(now - 60000), new Date(now + 86400000L), new X500Name(subject), key.getPublic());
        return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder(
            "SHA256withRSA").build(issuer == null ? key.getPrivate() : issuerKey)));
    }
}
