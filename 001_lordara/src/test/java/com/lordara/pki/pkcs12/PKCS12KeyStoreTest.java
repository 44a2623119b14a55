package com.lordara.pki.pkcs12;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lordara.TestKeys;
import com.lordara.provider.crypto.LordaraProvider;

class PKCS12KeyStoreTest {
    static TestKeys ca, alice;
    static char[] pw = "p12 secret".toCharArray();

    @BeforeAll
    static void setUp() throws Exception {
        Security.addProvider(new LordaraProvider());
        LordaraPKCS12Provider.addAsProvider();
        ca = new TestKeys("Test CA");
        alice = new TestKeys("Alice", ca);
    }

    @AfterAll
    static void tearDown() {
        Security.removeProvider(LordaraPKCS12Provider.NAME);
    }

    /** Job 9: a key with its chain and a trusted certificate, stored and loaded back. */
    @Test
    void storeAndLoad() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12", LordaraPKCS12Provider.NAME);
        ks.load(null, null);
        ks.setKeyEntry("alice", alice.pair.getPrivate(), pw, new Certificate[] {alice.cert, ca.cert});
        ks.setCertificateEntry("ca", ca.cert);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, pw);

        KeyStore back = KeyStore.getInstance("PKCS12", LordaraPKCS12Provider.NAME);
        back.load(new ByteArrayInputStream(out.toByteArray()), pw);
        assertArrayEquals(alice.pair.getPrivate().getEncoded(), back.getKey("alice", pw).getEncoded());
        assertArrayEquals(new Certificate[] {alice.cert, ca.cert}, back.getCertificateChain("alice"));
        assertEquals(ca.cert, back.getCertificate("ca"));
        assertThrows(UnrecoverableKeyException.class, () -> back.getKey("alice", "wrong".toCharArray()));
    }

    /** Job 9: a file of the JDK's PKCS12 key store in its legacy form (SHA-1, 3DES, RC2-40) loads. */
    @Test
    void loadsJdkLegacyFile() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String old = System.setProperty("keystore.pkcs12.legacy", "");
        try {
            KeyStore jdk = KeyStore.getInstance("PKCS12", "SUN");
            jdk.load(null, null);
            jdk.setKeyEntry("bob", alice.pair.getPrivate(), pw, new Certificate[] {alice.cert});
            jdk.store(out, pw);
        } finally {
            if (old == null)
                System.clearProperty("keystore.pkcs12.legacy");
            else
                System.setProperty("keystore.pkcs12.legacy", old);
        }

        KeyStore ks = KeyStore.getInstance("PKCS12", LordaraPKCS12Provider.NAME);
        ks.load(new ByteArrayInputStream(out.toByteArray()), pw);
        String alias = Collections.list(ks.aliases()).get(0);
        assertArrayEquals(alice.pair.getPrivate().getEncoded(), ks.getKey(alias, pw).getEncoded());
        assertEquals(alice.cert, ks.getCertificate(alias));
    }
}
