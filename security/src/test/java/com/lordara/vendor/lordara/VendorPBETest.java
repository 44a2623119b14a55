/*
 * Checks the vendor password-based scheme, in which a password and salt are iterated through SHA-1
 * to a key. It also checks the PEOBE cipher that uses this key, and PrivateKeyExtension, which
 * stores several encrypted private keys under object names. derive and password are shared
 * helpers, and pbkdf rebuilds the expected bytes by hand with MessageDigest. peobeCipher decrypts
 * the cipher's output again with plain SEED/CBC, which ties the cipher to the first 16 derived
 * bytes.
 */
package com.lordara.vendor.lordara;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.util.Arrays;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lordara.TestKeys;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.cryptox.SecretKeyFactory;
import com.lordara.cryptox.spec.PBEKeySpec;
import com.lordara.cryptox.spec.PBEParameterSpec;
import com.lordara.provider.crypto.LordaraProvider;
import com.lordara.provider.pkcs.pkcs5.PBEKey;

class VendorPBETest {
    static final byte[] SALT = "saltsalt".getBytes();

    @BeforeAll
    static void setUp() {
        Security.addProvider(new LordaraProvider());
    }

    /**
     * The cast relies on the PKCS5 factory returning a PBEKey for a PBEKeySpec.
     */
    static PBEKey password(String pw) throws Exception {
        return (PBEKey) SecretKeyFactory.getInstance("PKCS5").generateSecret(new PBEKeySpec(pw.toCharArray()));
    }

    /**
     * Returns the 20-byte value that pbkdf checks and whose first 16 bytes peobeCipher uses as the
     * SEED key.
     */
    static byte[] derive(String pw, byte[] salt, int count) throws Exception {
        return new PBKDF(password(pw), new PBEParameterSpec(salt, count),
            MessageDigest.getInstance("SHA1"), 20, 16).process();
    }

    /** D = SHA1^count(password || salt); the key is D[0..16) || SHA1(D[16..20))[0..4). */
    @Test
    void pbkdf() throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA1");
        md.update("pw".getBytes());
        // After update with the password, digest(SALT) gives SHA1(password || salt), the first of
        // the count rounds. The loop from 1 to 2047 adds the other 2047, for 2048 in all.
        byte[] d = md.digest(SALT);
        for (int i = 1; i < 2048; i++) {
            d = md.digest(d);
        }
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(d, 0, 16);
        // MessageDigest.digest resets the digest, so this hashes only D[16..20). Its first 4 bytes
        // make up the 20 bytes with D[0..16).
        expected.write(md.digest(Arrays.copyOfRange(d, 16, 20)), 0, 4);

        assertArrayEquals(expected.toByteArray(), derive("pw", SALT, 2048));
    }

    /** SEED/CBC/PKCS5Padding, key = the PBKDF's first 16 bytes, IV "0123456789012345". */
    @Test
    void peobeCipher() throws Exception {
        byte[] plain = "vendor password-based encryption".getBytes();
        Cipher enc = Cipher.getInstance("PEOBEWithSHA1AndSeedcbc", LordaraProvider.NAME);
        enc.init(Cipher.ENCRYPT_MODE, password("pw"), new PBEParameterSpec(SALT, 2048));
        byte[] ct = enc.doFinal(plain);

        Cipher dec = Cipher.getInstance("PEOBEWithSHA1AndSeedcbc", LordaraProvider.NAME);
        dec.init(Cipher.DECRYPT_MODE, password("pw"), new PBEParameterSpec(SALT, 2048));
        assertArrayEquals(plain, dec.doFinal(ct));

        // Plain SEED decryption of the PEOBE ciphertext, keyed and IVed by hand, must give the
        // same plaintext.
        Cipher seed = Cipher.getInstance("SEED/CBC/PKCS5Padding", LordaraProvider.NAME);
        seed.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(derive("pw", SALT, 2048), 16), "SEED"),
            new IvParameterSpec("0123456789012345".getBytes()));
        assertArrayEquals(plain, seed.doFinal(ct));
    }

    /** Two keys under object names with key-factor IDs, encoded, parsed and decrypted. */
    @Test
    void privateKeyExtension() throws Exception {
        PrivateKey k1 = new TestKeys("k1").pair.getPrivate();
        PrivateKey k2 = new TestKeys("k2").pair.getPrivate();
        AlgorithmID alg = new AlgorithmID("PBEWithSHAAnd3KeyTripleDES");
        PrivateKeyExtension ext = new PrivateKeyExtension();
        // Each key has its own object name, password and list of key-factor IDs. The two keys are
        // encrypted independently under the same algorithm.
        ext.setEncryptedPrivateInfo(alg, k1, "sign", "pw1", new String[] {"f1", "f2"});
        ext.setEncryptedPrivateInfo(alg, k2, "kmCert", "pw2", new String[] {"f3"});

        PrivateKeyExtension back = new PrivateKeyExtension(ext.getEncoded());
        // getObjectNames is keyed by the object names given in setEncryptedPrivateInfo.
        assertEquals(Set.of("sign", "kmCert"), back.getObjectNames().keySet());
        assertArrayEquals(new String[] {"f1", "f2"}, back.getKeyFactorIDs("sign"));
        assertArrayEquals(k1.getEncoded(), back.getPrivateKey("sign", "pw1").getEncoded());
        assertArrayEquals(k2.getEncoded(), back.getPrivateKey("kmCert", "pw2").getEncoded());
        // The password of the other key must not open this one. Any exception type is accepted.
        assertThrows(Exception.class, () -> back.getPrivateKey("sign", "pw2"));
    }
}
