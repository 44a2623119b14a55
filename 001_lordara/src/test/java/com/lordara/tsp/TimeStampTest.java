package com.lordara.tsp;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.pkcs.pkcs7.Data;
import com.lordara.pkcs.pkcs7.PKCS7Factory;
import com.lordara.pkcs.pkcs7.SignedData;
import com.lordara.pkcs.pkcs7.SigningSigner;
import com.lordara.provider.crypto.LordaraProvider;

class TimeStampTest {
    static final byte[] DOC = "document".getBytes();

    @BeforeAll
    static void provider() {
        Security.addProvider(new LordaraProvider());
    }

    /** Job 15: a request with nonce and certReq survives encoding; a BouncyCastle request parses. */
    @Test
    void request() throws Exception {
        TimeStampReq req = new TimeStampReq(TimeStampReq.HASH_ALG_SHA256, DOC);
        req.setNonce(0x1234567890L);
        req.setCertReq(true);
        TimeStampReq parsed = new TimeStampReq(req.getEncoded());
        assertArrayEquals(req.getMessageImprint().getEncoded(), parsed.getMessageImprint().getEncoded());
        assertEquals(0x1234567890L, parsed.getNonce());
        assertTrue(parsed.getCertReq());

        TimeStampReq bc = new TimeStampReq(new TimeStampRequestGenerator()
            .generate(TSPAlgorithms.SHA256, sha256(), BigInteger.valueOf(7)).getEncoded());
        assertArrayEquals(req.getMessageImprint().getEncoded(), bc.getMessageImprint().getEncoded());
        assertEquals(7, bc.getNonce());
        assertFalse(bc.getCertReq());
    }

    /** Job 16: the TSA signs a token and answers; the client reads the status and verifies the token. */
    @Test
    void response() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        KeyPair kp = g.generateKeyPair();
        X500Name tsa = new X500Name("CN=TSA");
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
            tsa, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), tsa, kp.getPublic())
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));

        TimeStampReq req = new TimeStampReq(TimeStampReq.HASH_ALG_SHA256, DOC);
        TimeStampToken token = new TimeStampToken(new ASN1OID("1.2.3.4"), req.getMessageImprint(), 42);
        SigningSigner signer = new SigningSigner();
        signer.setSigningKey(kp.getPrivate(), cert);
        signer.setDigestAlgorithm(new AlgorithmID("SHA256"));
        signer.setEmptyAuthenticatedAttributes();
        ((SignedData) token.getContent()).sign(new SigningSigner[] {signer}, "RSA15");
        byte[] der = new TimeStampResp(new PKIStatusInfo(0), token).getEncoded();

        TimeStampResp resp = new TimeStampResp(der);
        assertEquals(0, resp.getPKIStatusInfo().getStatus());
        SignedData sd = (SignedData) resp.getTimeStampToken().getContent();
        assertEquals(cert, sd.verify(null)[0].getCertificate());
        assertEquals(PKCS7Factory.tstInfoData, sd.getContentType());
        org.bouncycastle.asn1.tsp.TSTInfo info =
            org.bouncycastle.asn1.tsp.TSTInfo.getInstance(((Data) sd.getContent()).getRawContent());
        assertEquals(42, info.getSerialNumber().getValue().intValue());
        assertEquals("1.2.3.4", info.getPolicy().getId());
        assertArrayEquals(sha256(), info.getMessageImprint().getHashedMessage());

        TimeStampResp rejected = new TimeStampResp(new TimeStampResp(new PKIStatusInfo(2), token).getEncoded());
        assertEquals(2, rejected.getPKIStatusInfo().getStatus());
        assertNull(rejected.getTimeStampToken());
    }

    static byte[] sha256() throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(DOC);
    }
}
