package com.lordara.pki.pkcs12;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.Security;

import org.junit.jupiter.api.Test;

import com.lordara.TestKeys;
import com.lordara.asn1.BERDecoder;
import com.lordara.provider.crypto.LordaraProvider;

class PKCS12Test {

    /** Job 10: PKCS12 store and load; the PFX MAC check fails for a wrong password. */
    @Test
    void storeLoadAndMac() throws Exception {
        Security.addProvider(new LordaraProvider());
        TestKeys alice = new TestKeys("Alice");
        TestKeys other = new TestKeys("Other");
        char[] pw = "p12 secret".toCharArray();

        PKCS12 p12 = new PKCS12();
        p12.addKeyPair("alice", alice.pair.getPrivate(), alice.cert);
        p12.addCertificate(other.cert);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p12.store(pw, out);
        byte[] der = out.toByteArray();

        PKCS12 back = new PKCS12();
        assertTrue(back.load(pw, new ByteArrayInputStream(der)));
        CertificateAndPrivateKey pair = (CertificateAndPrivateKey) back.getKeyPairs().nextElement();
        assertArrayEquals(alice.pair.getPrivate().getEncoded(), pair.getPrivateKey().getEncoded());
        assertEquals(alice.cert, pair.getCertificate());
        assertEquals(other.cert, back.getCertificates().nextElement());

        PFX pfx = new PFX();
        pfx.decode(new BERDecoder(der));
        assertTrue(pfx.verify(pw));
        assertFalse(pfx.verify("wrong".toCharArray()));
        // the keys are decrypted in load, so a wrong password fails there
        assertThrows(IOException.class,
            () -> new PKCS12().load("wrong".toCharArray(), new ByteArrayInputStream(der)));
    }
}
