package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.useful.IssuerAndSerialNumber;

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

/** An RSA key pair with a self-signed certificate; the key manager of its owner. */
class Keys implements PKCS7KeyManager {
    private static long serial = System.currentTimeMillis();
    final KeyPair pair;
    final X509Certificate cert;

    Keys(String cn) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        pair = kpg.generateKeyPair();
        X500Name name = new X500Name("CN=" + cn + ",O=Lordara Test");
        long now = System.currentTimeMillis();
        cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                name, BigInteger.valueOf(serial++), new Date(now - 3600000L), new Date(now + 86400000L),
                name, pair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
    }

    private boolean mine(IssuerAndSerialNumber iasn) {
        return cert.getSerialNumber().equals(iasn.getSerialNumber());
    }

    public PrivateKey getPrivateKey(IssuerAndSerialNumber iasn) {
        return mine(iasn) ? pair.getPrivate() : null;
    }

    public X509Certificate getCertificate(IssuerAndSerialNumber iasn) {
        return mine(iasn) ? cert : null;
    }
}
