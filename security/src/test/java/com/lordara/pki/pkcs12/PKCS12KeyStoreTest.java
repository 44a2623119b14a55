/*
 * Tests the PKCS#12 KeyStore of the provider registered in setUp. It writes and reads back its own
 * files, reads a file the JDK wrote in its legacy form, and keeps a key entry given as encrypted
 * bytes without a chain. ca and alice are created once, with alice's certificate issued by ca, so
 * chains are {alice, ca}. pw is both the store password and every key password. tearDown removes
 * the provider by its NAME.
 */
package com.lordara.pki.pkcs12;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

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

    /** A key with its chain and a trusted certificate, stored and loaded back. */
    @Test
    void storeAndLoad() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12", LordaraPKCS12Provider.NAME);
        ks.load(null, null);
        // The chain goes in leaf first and must come back in the same order.
        ks.setKeyEntry("alice", alice.pair.getPrivate(), pw, new Certificate[] {alice.cert, ca.cert});
        ks.setCertificateEntry("ca", ca.cert);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, pw);

        KeyStore back = KeyStore.getInstance("PKCS12", LordaraPKCS12Provider.NAME);
        back.load(new ByteArrayInputStream(out.toByteArray()), pw);
        assertArrayEquals(alice.pair.getPrivate().getEncoded(), back.getKey("alice", pw).getEncoded());
        assertArrayEquals(new Certificate[] {alice.cert, ca.cert}, back.getCertificateChain("alice"));
        assertEquals(ca.cert, back.getCertificate("ca"));
        // The store loads with pw, but a wrong key password gives UnrecoverableKeyException.
        assertThrows(UnrecoverableKeyException.class, () -> back.getKey("alice", "wrong".toCharArray()));
    }

    /** A file of the JDK's PKCS12 key store in its legacy form: a key entry for each of keys, with its chain up to ca. */
    static byte[] jdkLegacyFile(TestKeys ca, TestKeys... keys) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // setProperty returns the prior value, or null if unset. The finally block restores it or
        // clears it, so the property only holds while the JDK store is written.
        String old = System.setProperty("keystore.pkcs12.legacy", "");
        try {
            KeyStore jdk = KeyStore.getInstance("PKCS12", "SUN");
            jdk.load(null, null);
            for (int i = 0; i < keys.length; i++) {
                // The 2 ms gap keeps the two entries from getting the same local key id.
                Thread.sleep(2); // the JDK's local key id is the time in milliseconds
                // The JDK writes every chain with ca.cert as the last certificate.
                jdk.setKeyEntry("key" + i, keys[i].pair.getPrivate(), pw, new Certificate[] {keys[i].cert, ca.cert});
            }
            jdk.store(out, pw);
        } finally {
            if (old == null)
                System.clearProperty("keystore.pkcs12.legacy");
            else
                System.setProperty("keystore.pkcs12.legacy", old);
        }
        return out.toByteArray();
    }

    /** A JDK legacy file (SHA-1, 3DES, RC2-40) with two keys: both keys and every certificate of its one certificate safe load. */
    @Test
    void loadsJdkLegacyFile() throws Exception {
        TestKeys bob = new TestKeys("Bob", ca);
        KeyStore ks = KeyStore.getInstance("PKCS12", LordaraPKCS12Provider.NAME);
        ks.load(new ByteArrayInputStream(jdkLegacyFile(ca, alice, bob)), pw);
        // The aliases key0 and key1 may not survive loading, so entries are found by certificate.
        String alias = ks.getCertificateAlias(alice.cert);
        assertArrayEquals(alice.pair.getPrivate().getEncoded(), ks.getKey(alias, pw).getEncoded());
        assertEquals(alice.cert, ks.getCertificate(alias));
        assertArrayEquals(bob.pair.getPrivate().getEncoded(), ks.getKey(ks.getCertificateAlias(bob.cert), pw).getEncoded());
        assertEquals(ca.cert, ks.getCertificate(ks.getCertificateAlias(ca.cert)));
    }

    /** A key entry set as encrypted bytes without a chain has no certificate, and stores and loads. */
    @Test
    void keyEntryWithoutChain() throws Exception {
        byte[] salt = "saltsalt".getBytes();
        // PBE with SHA-1 and DESede under pw, an 8-byte salt and 2048 iterations.
        Cipher c = Cipher.getInstance("PBEWithSHA1AndDESede");
        c.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("PBEWithSHA1AndDESede").generateSecret(new PBEKeySpec(pw)),
            new PBEParameterSpec(salt, 2048));
        // getParameters carries the salt and iteration count into the EncryptedPrivateKeyInfo,
        // which the store needs to decrypt with pw.
        byte[] epki = new EncryptedPrivateKeyInfo(c.getParameters(), c.doFinal(alice.pair.getPrivate().getEncoded())).getEncoded();

        KeyStore ks = KeyStore.getInstance("PKCS12", LordaraPKCS12Provider.NAME);
        ks.load(null, null);
        // A null chain leaves the entry with no certificate, so neither getCertificate nor
        // getCertificateAlias finds one.
        ks.setKeyEntry("bare", epki, null);
        assertNull(ks.getCertificate("bare"));
        assertNull(ks.getCertificateAlias(alice.cert));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, pw);

        KeyStore back = KeyStore.getInstance("PKCS12", LordaraPKCS12Provider.NAME);
        back.load(new ByteArrayInputStream(out.toByteArray()), pw);
        // After the round trip, getKey with the same pw decrypts the bytes back to alice's
        // original PKCS#8 encoding.
        assertArrayEquals(alice.pair.getPrivate().getEncoded(), back.getKey("bare", pw).getEncoded());
        assertNull(back.getCertificate("bare"));
    }
}
