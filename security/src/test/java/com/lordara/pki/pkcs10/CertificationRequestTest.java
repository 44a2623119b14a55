/*
 * Builds a PKCS#10 request with a challengePassword attribute, signs it, and then encodes, parses
 * and verifies it. BouncyCastle checks the same bytes, and this class checks a request
 * BouncyCastle built. An edited subject must then fail to verify.
 */
package com.lordara.pki.pkcs10;

import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyPair;
import java.security.Security;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.jupiter.api.Test;

import com.lordara.TestKeys;
import com.lordara.asn1.useful.Attribute;
import com.lordara.provider.crypto.LordaraProvider;

class CertificationRequestTest {

    /** Build, sign, encode, parse and verify; BouncyCastle verifies it too, and ours verifies BouncyCastle's; tampering fails. */
    @Test
    void signParseVerify() throws Exception {
        // Registered for the whole JVM and not removed at the end.
        Security.addProvider(new LordaraProvider());
        KeyPair kp = new TestKeys("Alice").pair;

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

        PKCS10CertificationRequest bc = new JcaPKCS10CertificationRequestBuilder(
            new X500Principal("CN=Bob,C=KR"), kp.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate()));
        // A request from BouncyCastle, with another subject, parses and verifies here.
        assertTrue(new CertificationRequest(bc.getEncoded()).verify());

        // ISO-8859-1 maps each byte to one char and back, so the edit changes one byte per
        // occurrence and keeps every length; the signature no longer matches.
        String s = new String(der, "ISO-8859-1").replace("Alice", "Alicf");
        assertFalse(new CertificationRequest(s.getBytes("ISO-8859-1")).verify());
    }
}
