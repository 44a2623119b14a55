/*
 * Exercises the PKCS#11 Device, Slot, Token and Session classes against SoftHSM2. Once per class,
 * a configuration file is pointed at a temporary token folder and a token labelled "native" is
 * made with the command-line tool. Before each test the module is loaded and initialized and the
 * slot holding that token is looked up, and after each test the module is finalized. Tests that
 * need a user session open a read-write one, log in with the user PIN and close it at the end.
 */
package com.lordara.pkcs.pkcs11;

import static org.junit.jupiter.api.Assertions.*;

import com.lordara.TestKeys;
import com.lordara.pkcs.pkcs11.objects.*;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PKCS#11 through the native wrapper libjpkcs11, with a SoftHSM2 token made in a temporary folder. */
class NativeDeviceTest implements PKCS11Constants {
    static final String MODULE = "/usr/lib/softhsm/libsofthsm2.so";
    /**
     * Must equal the --pin given to softhsm2-util below.
     */
    static final byte[] PIN = "1234".getBytes();
    @TempDir static Path tokens;
    Device device;
    Slot slot;
    Token token;

    @BeforeAll
    static void makeToken() throws Exception {
        // SOFTHSM2_CONF is set by the build (surefire) to a file the tests write.
        Files.writeString(Path.of(System.getenv("SOFTHSM2_CONF")), "directories.tokendir = " + tokens + "\n");
        // --free puts the token in the first free slot; a nonzero exit fails here with the tool's
        // output as the message.
        Process p = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "native",
                "--so-pin", "12345678", "--pin", "1234").redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
        // Set once, before any test loads the module.
        Device.setMutexMethod(new DefaultMutexMethod());
    }

    @BeforeEach
    void open() throws Exception {
        device = Device.getInstance(MODULE);
        device.initialize(true);
        // If no slot carries the label, slot stays null and the next line throws.
        for (Slot s : device.getSlotList(true))
            if (s.getToken().getTokenInfo().getLabel().equals("native"))
                slot = s;
        token = slot.getToken();
    }

    @AfterEach
    void close() throws Exception {
        // Finalizing after each test lets the next test's initialize start over on the same
        // module.
        device.getModule().C_Finalize();
    }

    Session login() throws PKCS11Exception {
        Session s = token.openSession(true, true);
        s.login(Session.USER, PIN);
        return s;
    }

    /**
     * The attributes give the public key verify and wrap and the private key sign and unwrap, the
     * uses the tests below make of the pair.
     */
    static PKCS11KeyPair rsaPair(Session s) throws PKCS11Exception {
        RSAPublicKey pub = new RSAPublicKey();
        pub.setModulusBits(1024);
        pub.setPublicExponent(BigInteger.valueOf(65537));
        pub.setVerify(true);
        pub.setWrap(true);
        RSAPrivateKey priv = new RSAPrivateKey();
        priv.setSign(true);
        priv.setUnwrap(true);
        return s.generateKeyPair(Mechanism.RSA_PKCS_KEY_PAIR_GEN, pub, priv);
    }

    static DESedeKey des3Template() {
        DESedeKey t = new DESedeKey();
        t.setEncrypt(true);
        t.setDecrypt(true);
        // Not sensitive and extractable, so the key can be wrapped and its value read back for
        // comparison.
        t.setSensitive(false);
        t.setExtractable(true);
        return t;
    }

    @Test
    void infoAndSlots() throws Exception {
        assertEquals("SoftHSM", device.getInfo().getManufacturerID());
        assertTrue(device.getSlotList(false).length >= 2); // our token and a free slot
    }

    @Test
    void slotTokenAndMechanisms() throws Exception {
        assertTrue(slot.getSlotInfo().isTokenPresent());
        assertTrue(Arrays.asList(token.getMechanismList()).contains(Mechanism.RSA_PKCS));
        MechanismInfo rsa = token.getMechanismInfo(Mechanism.RSA_PKCS_KEY_PAIR_GEN);
        assertTrue(rsa.getMinKeySize() <= 1024 && rsa.getMaxKeySize() >= 4096);
        assertTrue(token.getMechanismInfo(Mechanism.SHA_1).isMessageDigest());
        // The flags must be exactly encrypt and decrypt, with no other bit set.
        assertEquals(CKF_ENCRYPT | CKF_DECRYPT, token.getMechanismInfo(Mechanism.DES3_CBC_PAD).getFlags());
    }

    @Test
    void sessionLogin() throws Exception {
        Session s = token.openSession(true, true);
        PKCS11Exception wrong = assertThrows(PKCS11Exception.class, () -> s.login(Session.USER, "0000".getBytes()));
        assertEquals(0xA0L, wrong.getErrorCode()); // CKR_PIN_INCORRECT
        s.login(Session.USER, PIN);
        assertEquals(CKS_RW_USER_FUNCTIONS, s.getSessionInfo().getState());
        s.logout();
        assertEquals(CKS_RW_PUBLIC_SESSION, s.getSessionInfo().getState());
        s.close();
    }

    @Test
    void objects() throws Exception {
        Session s = login();
        Data data = new Data();
        data.setLabel("note");
        data.setValue(new byte[] {1, 2, 3});
        Data made = (Data) s.createObject(data);
        assertArrayEquals(new byte[] {1, 2, 3}, made.getValue().getBytes());

        X509Certificate cert = new TestKeys("Native Test").cert;
        s.createObject(X509PublicKeyCertificate.getInstance(cert));
        // Only the subject is set, so the search matches on it alone; the fresh token holds just
        // this one certificate.
        X509PublicKeyCertificate bySubject = new X509PublicKeyCertificate();
        bySubject.setSubject(cert.getSubjectX500Principal().getEncoded());
        s.findObjectsInit(bySubject);
        PKCS11Object[] found = s.findObjects(10);
        s.findObjectsFinal();
        assertEquals(1, found.length);
        assertEquals(cert, ((X509PublicKeyCertificate) found[0]).getAsX509Certificate());

        StringAttribute label = new StringAttribute(CKA_LABEL);
        label.setStringValue("renamed");
        s.setAttributeValue(made.getObjectHandle(), label);
        Data byLabel = new Data();
        byLabel.setLabel("renamed");
        s.findObjectsInit(byLabel);
        // The renamed data object must be the only handle returned.
        assertArrayEquals(new long[] {made.getObjectHandle()}, s.rawFindObjects(10));
        s.findObjectsFinal();

        Storage copyLabel = new Storage();
        copyLabel.setLabel("copy");
        // The template changes only the copy's label.
        PKCS11Object copy = s.copyObject(made, copyLabel);
        assertEquals("copy", ((Data) copy).getLabel().getCkAttribute().getString());
        s.destroyObject(copy);
        // After destroyObject the copy's handle no longer names an object on the token.
        PKCS11Exception gone = assertThrows(PKCS11Exception.class, () -> s.getPKCS11Object(copy.getObjectHandle()));
        assertEquals(0x82L, gone.getErrorCode()); // CKR_OBJECT_HANDLE_INVALID
        s.close();
    }

    @Test
    void signEncryptDigest() throws Exception {
        Session s = login();
        PKCS11KeyPair kp = rsaPair(s);
        byte[] msg = "a message for the token".getBytes();
        s.signInit(Mechanism.RSA_PKCS, kp.getPrivateKey());
        byte[] sig = s.sign(msg);
        s.verifyInit(Mechanism.RSA_PKCS, kp.getPublicKey());
        assertTrue(s.verify(msg, sig));
        // Flipping one bit of the signature must make verification fail; verifyInit is called
        // again because a completed C_Verify ends the verification operation.
        sig[5] ^= 1;
        s.verifyInit(Mechanism.RSA_PKCS, kp.getPublicKey());
        assertFalse(s.verify(msg, sig));

        SecretKey key = s.generateKey(Mechanism.DES3_KEY_GEN, des3Template());
        Mechanism cbc = new Mechanism(CKM_DES3_CBC_PAD);
        // Eight zero bytes serve as the IV, one DES block.
        cbc.setParameter(new byte[8]);
        s.encryptInit(cbc, key);
        byte[] ct = s.encrypt(msg);
        // The 23-byte message pads up to the next multiple of the 8-byte block, 24.
        assertEquals(24, ct.length);
        s.decryptInit(cbc, key);
        // The buffer has room for the whole plaintext. decryptUpdate and decryptFinal each return
        // how many bytes they wrote, and n adds them so the copy keeps only real plaintext.
        byte[] pt = new byte[32];
        int n = s.decryptUpdate(ct, pt, 0);
        n += s.decryptFinal(pt, n);
        assertArrayEquals(msg, Arrays.copyOf(pt, n));

        s.digestInit(Mechanism.SHA_1);
        // The token's SHA-1 digest must equal the JCA one.
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(msg), s.digest(msg));
        s.close();
    }

    @Test
    void publicKeyFromCertificate() throws Exception {
        Session s = login();
        TestKeys keys = new TestKeys("No Key Usage"); // its certificate has no extensions
        // The key object is built from the certificate; the token hashes with SHA-256 itself and
        // must accept a signature made in software through JCA.
        PublicKey pub = (PublicKey) s.createObject(PublicKey.getInstance(keys.cert));
        byte[] msg = "a message for the token".getBytes();
        Signature jca = Signature.getInstance("SHA256withRSA");
        jca.initSign(keys.pair.getPrivate());
        jca.update(msg);
        s.verifyInit(Mechanism.SHA256_RSA_PKCS, pub);
        assertTrue(s.verify(msg, jca.sign()));
        s.close();
    }

    @Test
    void keysWrapRandom() throws Exception {
        Session s = login();
        PKCS11KeyPair kp = rsaPair(s);
        DESedeKey key = (DESedeKey) s.generateKey(Mechanism.DES3_KEY_GEN, des3Template());
        // The 3DES key goes out under the RSA public key and comes back in under the private key
        // with the same template, and the two values must match.
        byte[] wrapped = s.wrapKey(Mechanism.RSA_PKCS, kp.getPublicKey(), key);
        DESedeKey back = (DESedeKey) s.unwrapKey(Mechanism.RSA_PKCS, kp.getPrivateKey(), wrapped, des3Template());
        assertArrayEquals(key.getValue().getBytes(), back.getValue().getBytes());

        byte[] r1 = new byte[32], r2 = new byte[32];
        s.generateRandom(r1);
        s.generateRandom(r2);
        // Two 32-byte draws must differ.
        assertFalse(Arrays.equals(r1, r2));
        s.close();
    }
}
