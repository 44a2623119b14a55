package com.lordara.pki.pkcs10;

import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;

import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.jupiter.api.Test;

import com.lordara.asn1.useful.Attribute;
import com.lordara.provider.crypto.LordaraProvider;

class CertificationRequestTest {

    /** Job 8: build, sign, encode, parse and verify; tampering fails; interop with BouncyCastle. */
    @Test
    void signParseVerify() throws Exception {
        Security.addProvider(new LordaraProvider());
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        KeyPair kp = g.generateKeyPair();

        CertificationRequest req = new CertificationRequest();
        req.setSubject("CN=Alice,O=Lordara,C=KR");
        req.setPublicKey(kp.getPublic());
        Attribute pw = new Attribute("challengePassword");
        pw.add(new DERPrintableString("secret").getEncoded());
        req.add(pw);
        req.sign(kp.getPrivate(), "SHA256withRSA");
        byte[] der = req.getEncoded();

        CertificationRequest parsed = new CertificationRequest(der);
        assertTrue(parsed.verify());
        assertEquals("CN=Alice,O=Lordara,C=KR", parsed.getSubject().getName());
        assertEquals(kp.getPublic(), parsed.getPublicKey());
        assertArrayEquals(pw.attributeAt(0), parsed.getAttribute("challengePassword").attributeAt(0));
        assertTrue(new PKCS10CertificationRequest(der)
            .isSignatureValid(new JcaContentVerifierProviderBuilder().build(kp.getPublic())));

        String s = new String(der, "ISO-8859-1").replace("Alice", "Alicf");
        assertFalse(new CertificationRequest(s.getBytes("ISO-8859-1")).verify());

        byte[] bc = new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=Bob"), kp.getPublic())
            .addAttribute(PKCSObjectIdentifiers.pkcs_9_at_challengePassword, new DERPrintableString("pw"))
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())).getEncoded();
        assertTrue(new CertificationRequest(bc).verify());
    }
}
