/*
 * Builds a software PKCS#11 token once per class and checks it through the PKCS#11 API. makeToken
 * writes a PKCS#12 file with one key entry under the alias "signer" into a temporary directory. It
 * also writes an XML file that puts one token in slot 3 over that file and gives each JCE service
 * class the provider registered first. openDevice and openToken build a fresh Device from that XML
 * for each test. The tests then read library, slot, token and mechanism info, search for objects,
 * and sign and verify. dir, xml and cert are static and set only by makeToken, so it must run
 * before any test.
 */
package com.lordara.pkcs.pkcs11;

import static org.junit.jupiter.api.Assertions.*;

import com.lordara.TestKeys;
import com.lordara.pkcs.pkcs11.jce.JCEMechanismDictionary;
import com.lordara.pkcs.pkcs11.jce.JCEToken;
import com.lordara.pkcs.pkcs11.jce.PKCS11JCEImpl;
import com.lordara.pkcs.pkcs11.objects.PKCS11Object;
import com.lordara.pkcs.pkcs11.objects.RSAPrivateKey;
import com.lordara.pkcs.pkcs11.objects.SEEDKey;
import com.lordara.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import com.lordara.provider.crypto.LordaraProvider;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PKCS#11 on the software token: Device.getInstance on a .xml over a PKCS#12 key store. */
class SoftTokenTest {
    /**
     * One directory shared by every test of the class; initTokenAgainAfterWrongPin adds its copies
     * here next to token.p12.
     */
    @TempDir
    static Path dir;
    static String xml;
    static X509Certificate cert;
    /**
     * The same digits as the store and key password set in makeToken; the tests show initToken
     * accepting these and refusing "4321".
     */
    static final byte[] PIN = "1234".getBytes();

    @BeforeAll
    static void makeToken() throws Exception {
        // Registered for the whole JVM; removeProvider at the end removes only "BC", so this one
        // stays for later test classes.
        Security.addProvider(new LordaraProvider());
        TestKeys keys = new TestKeys("Soft Token");
        cert = keys.cert;
        // BouncyCastle writes the file, matching the provider the key-store element of the XML
        // names for reading it.
        KeyStore ks = KeyStore.getInstance("PKCS12", new BouncyCastleProvider());
        // load(null, null) creates an empty store, which setKeyEntry needs first.
        ks.load(null, null);
        // The alias comes back as the certificate object's CKA_LABEL in findKeyAndCertificate.
        ks.setKeyEntry("signer", keys.pair.getPrivate(), "1234".toCharArray(), new Certificate[] {cert});
        Path p12 = dir.resolve("token.p12");
        try (OutputStream os = Files.newOutputStream(p12)) {
            ks.store(os, "1234".toCharArray());
        }
        // Suffix that closes each service element with the same provider attribute, e.g. "<cipher
        // provider=\"...\"/>".
        String jce = " provider=\"" + LordaraProvider.class.getName() + "\"/>";
        Path file = dir.resolve("token.xml");
        // Slot 3 here is the ID that deviceInfoAndSlots expects and that getToken(3) looks up.
        Files.writeString(file, "<pkcs11><token-manager><token><slot>3</slot>"
                + "<key-store provider=\"" + BouncyCastleProvider.class.getName() + "\" path=\"" + p12
                + "\" algorithm=\"PKCS12\"/><signature" + jce + "<message-digest" + jce
                + "<key-pair-generator" + jce + "<cipher" + jce + "<key-generator" + jce
                + "<secure-random" + jce + "</token></token-manager><session-manager/></pkcs11>");
        xml = file.toString();
    }

    @AfterAll
    static void removeProvider() {
        Security.removeProvider("BC"); // the token added it, from the XML
    }

    /**
     * Each call reads the XML again and gives a new Device, so tests share no device state.
     */
    static Device openDevice() throws Exception {
        Device device = Device.getInstance(xml);
        device.initialize(true);
        return device;
    }

    /**
     * Tests that search for objects or sign go through initToken with the right PIN before opening
     * a session.
     */
    static Token openToken() throws Exception {
        Token token = openDevice().getSlotList(true)[0].getToken();
        token.initToken(PIN, "test");
        return token;
    }

    /**
     * PKCS#11 lets a session run one search at a time, so findObjectsFinal ends it before the next
     * search; findKeyAndCertificate runs three on one session. At most 10 objects come back.
     */
    static PKCS11Object[] find(Session session, PKCS11Object template) throws Exception {
        session.findObjectsInit(template);
        PKCS11Object[] found = session.findObjects(10);
        session.findObjectsFinal();
        return found;
    }

    /** Library info and the slot the XML names. */
    @Test
    void deviceInfoAndSlots() throws Exception {
        Device device = openDevice();
        assertEquals("Lordara Co.,LTD.", device.getInfo().getManufacturerID());
        Slot[] slots = device.getSlotList(true);
        // getSlotList(true) lists one slot because the XML has one token element.
        assertEquals(1, slots.length);
        assertEquals(3, slots[0].getSlotID());
    }

    /** Token info, mechanisms from the properties file; initToken refuses a wrong PIN. */
    @Test
    void tokenInfoMechanismsAndInitToken() throws Exception {
        Slot slot = openDevice().getSlotList(true)[0];
        assertEquals("LordaraJCEWrapperSlot", slot.getSlotInfo().getSlotDescription());
        Token token = slot.getToken();
        assertEquals("JCE", token.getTokenInfo().getLabel());
        // The mechanism list and its info come from the mechanism dictionary: SHA256_RSA_PKCS
        // signs, doesn't encrypt, and allows keys up to 4096 bits.
        assertTrue(Arrays.asList(token.getMechanismList()).contains(Mechanism.SHA256_RSA_PKCS));
        MechanismInfo info = token.getMechanismInfo(Mechanism.SHA256_RSA_PKCS);
        assertTrue(info.isSignature());
        assertFalse(info.isCipher());
        assertEquals(4096, info.getMaxKeySize());
        assertThrows(PKCS11Exception.class, () -> token.initToken("4321".getBytes(), "test"));
    }

    /** Loading the dictionary once more lists no mechanism twice. */
    @Test
    void mechanismListAfterLoadingDictionaryAgain() throws Exception {
        Token token = openDevice().getSlotList(true)[0].getToken();
        int n = token.getMechanismList().length;
        // Loads the same resource a second time; an equal count shows that a reload replaces
        // entries instead of adding duplicates.
        JCEMechanismDictionary.loadDictionary("JCEMechanismDictionary.properties");
        assertEquals(n, token.getMechanismList().length);
    }

    /** After a wrong PIN the key store file stays whole when the token is finalized, and a second initToken works. */
    @Test
    void initTokenAgainAfterWrongPin() throws Exception {
        // Works on a copy so that anything finalize writes can't change token.p12, which other
        // tests read.
        Path p12 = dir.resolve("token.p12"), copy = dir.resolve("copy.p12"), copyXml = dir.resolve("copy.xml");
        Files.copy(p12, copy);
        // Points the copied XML at copy.p12 by a plain text replace of the path.
        Files.writeString(copyXml, Files.readString(Path.of(xml)).replace(p12.toString(), copy.toString()));
        Device device = Device.getInstance(copyXml.toString());
        device.initialize(true);
        Token token = device.getSlotList(true)[0].getToken();
        assertThrows(PKCS11Exception.class, () -> token.initToken("4321".getBytes(), "test"));
        byte[] stored = Files.readAllBytes(copy);
        // Reaches the JCE token of slot 3 through the module to call finalize directly.
        JCEToken jce = ((PKCS11JCEImpl) device.getModule()).getTokenManager().getToken(3);
        assertThrows(PKCS11Exception.class, jce::finalize); // as the garbage collector calls it
        // The file's bytes after finalize must equal those read before it.
        assertArrayEquals(stored, Files.readAllBytes(copy));
        token.initToken(PIN, "test");
        // After the refused PIN, a right initToken still loads the one private key.
        assertEquals(1, find(token.openSession(true, false), new RSAPrivateKey()).length);
    }

    /** The key entry gives a certificate and a private key object with the same CKA_ID. */
    @Test
    void findKeyAndCertificate() throws Exception {
        Session session = openToken().openSession(true, false);
        X509PublicKeyCertificate c = (X509PublicKeyCertificate) find(session, new X509PublicKeyCertificate())[0];
        assertEquals(cert, c.getAsX509Certificate());
        assertEquals("signer", c.getLabel().getCkAttribute().getString());
        PKCS11Object[] keys = find(session, new RSAPrivateKey());
        assertEquals(1, keys.length);
        RSAPrivateKey key = (RSAPrivateKey) keys[0];
        assertEquals(((RSAPublicKey) cert.getPublicKey()).getModulus(), key.getModulus().getBigInteger());
        // The certificate and the private key carry the same CKA_ID, which links the key to its
        // certificate.
        assertArrayEquals(c.getKeyID().getBytes(), key.getKeyID().getBytes());

        // A template built from raw attributes, here object class and label, matches the same
        // certificate as the typed template.
        PKCS11Object byLabel = new PKCS11Object(PKCS11Constants.CKO_CERTIFICATE);
        byLabel.put(PKCS11Constants.CKA_LABEL, "signer");
        PKCS11Object[] certs = find(session, byLabel);
        assertEquals(1, certs.length);
        assertEquals(cert, ((X509PublicKeyCertificate) certs[0]).getAsX509Certificate());
    }

    /** A SEED key object gives a JCA "SEED" key, which converts back to a SEED key object. */
    @Test
    void seedKeyRoundTrip() throws Exception {
        // Only the algorithm name and the object type of the round trip are checked, not the key
        // bytes.
        SecretKey jca = new SEEDKey(new SecretKeySpec(new byte[16], "SEED")).getAsSecretKey();
        assertEquals("SEED", jca.getAlgorithm());
        assertTrue(PKCS11Object.getInstance(jca) instanceof SEEDKey);
    }

    /** The token signs; the JDK and the token verify; a changed message fails. */
    @Test
    void signAndVerify() throws Exception {
        Session session = openToken().openSession(true, false);
        RSAPrivateKey key = (RSAPrivateKey) find(session, new RSAPrivateKey())[0];
        // verifyInit takes a handle, and here it is the certificate object's, not a public key
        // object's.
        long certHandle = find(session, new X509PublicKeyCertificate())[0].getObjectHandle();
        byte[] data = "message to sign".getBytes();
        session.signInit(Mechanism.SHA256_RSA_PKCS, key);
        byte[] sig = session.sign(data);

        // The JDK's default SHA256withRSA accepts the token's signature.
        Signature jca = Signature.getInstance("SHA256withRSA");
        jca.initVerify(cert.getPublicKey());
        jca.update(data);
        assertTrue(jca.verify(sig));

        session.verifyInit(Mechanism.SHA256_RSA_PKCS, certHandle);
        assertTrue(session.verify(data, sig));
        // Flips the lowest bit of the first byte. A finished verify ends the operation, so
        // verifyInit has to run again before the next verify.
        data[0] ^= 1;
        session.verifyInit(Mechanism.SHA256_RSA_PKCS, certHandle);
        assertFalse(session.verify(data, sig));
    }
}
