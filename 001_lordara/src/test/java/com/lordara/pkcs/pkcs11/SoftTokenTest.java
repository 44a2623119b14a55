package com.lordara.pkcs.pkcs11;

import static org.junit.jupiter.api.Assertions.*;

import com.lordara.pkcs.pkcs11.objects.PKCS11Object;
import com.lordara.pkcs.pkcs11.objects.RSAPrivateKey;
import com.lordara.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import com.lordara.provider.crypto.LordaraProvider;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Date;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The software token: Device.getInstance on a .xml over a PKCS#12 key store. */
class SoftTokenTest {
    @TempDir
    static Path dir;
    static String xml;
    static X509Certificate cert;
    static final byte[] PIN = "1234".getBytes();

    @BeforeAll
    static void makeToken() throws Exception {
        Security.addProvider(new LordaraProvider());
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();
        X500Name dn = new X500Name("CN=Soft Token");
        Date now = new Date();
        cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(dn,
                BigInteger.TEN, now, new Date(now.getTime() + 86400000L), dn, kp.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
        KeyStore ks = KeyStore.getInstance("PKCS12", new BouncyCastleProvider());
        ks.load(null, null);
        ks.setKeyEntry("signer", kp.getPrivate(), "1234".toCharArray(), new Certificate[] {cert});
        Path p12 = dir.resolve("token.p12");
        try (OutputStream os = Files.newOutputStream(p12)) {
            ks.store(os, "1234".toCharArray());
        }
        String jce = " provider=\"" + LordaraProvider.class.getName() + "\"/>";
        Path file = dir.resolve("token.xml");
        Files.writeString(file, "<pkcs11><token-manager><token><slot>3</slot>"
                + "<key-store provider=\"" + BouncyCastleProvider.class.getName() + "\" path=\"" + p12
                + "\" algorithm=\"PKCS12\"/><signature" + jce + "<message-digest" + jce
                + "<key-pair-generator" + jce + "<cipher" + jce + "<key-generator" + jce
                + "<secure-random" + jce + "</token></token-manager><session-manager/></pkcs11>");
        xml = file.toString();
    }

    static Slot openSlot() throws Exception {
        Device device = Device.getInstance(xml);
        device.initialize(true);
        return device.getSlotList(true)[0];
    }

    static Token openToken() throws Exception {
        Token token = openSlot().getToken();
        token.initToken(PIN, "test");
        return token;
    }

    static PKCS11Object[] find(Session session, PKCS11Object template) throws Exception {
        session.findObjectsInit(template);
        PKCS11Object[] found = session.findObjects(10);
        session.findObjectsFinal();
        return found;
    }

    @Test
    void deviceInfoAndSlots() throws Exception {
        Device device = Device.getInstance(xml);
        device.initialize(true);
        assertEquals("Lordara Co.,LTD.", device.getInfo().getManufacturerID());
        Slot[] slots = device.getSlotList(true);
        assertEquals(1, slots.length);
        assertEquals(3, slots[0].getSlotID());
    }

    @Test
    void tokenInfoMechanismsAndInitToken() throws Exception {
        Slot slot = openSlot();
        assertEquals("LordaraJCEWrapperSlot", slot.getSlotInfo().getSlotDescription());
        Token token = slot.getToken();
        assertEquals("JCE", token.getTokenInfo().getLabel());
        Mechanism[] mechs = token.getMechanismList();
        assertTrue(Arrays.asList(mechs).contains(Mechanism.SHA256_RSA_PKCS));
        for (Mechanism m : mechs) {
            assertTrue(m.getMechanismName().startsWith("CKM_"), m.getMechanismName());
        }
        MechanismInfo info = token.getMechanismInfo(Mechanism.SHA256_RSA_PKCS);
        assertTrue(info.isSignature());
        assertFalse(info.isCipher());
        assertEquals(4096, info.getMaxKeySize());
        assertThrows(PKCS11Exception.class, () -> token.initToken("4321".getBytes(), "test"));
        openSlot().getToken().initToken(PIN, "test");
    }

    @Test
    void sessionLoginLogout() throws Exception {
        Session session = openToken().openSession(true, false);
        session.login(Session.USER, PIN);
        assertNotNull(session.getSessionInfo());
        session.logout();
        session.close();
    }

    @Test
    void findKeyAndCertificate() throws Exception {
        Session session = openToken().openSession(true, false);
        PKCS11Object[] certs = find(session, new X509PublicKeyCertificate());
        assertEquals(1, certs.length);
        X509PublicKeyCertificate c = (X509PublicKeyCertificate) certs[0];
        assertEquals(cert, c.getAsX509Certificate());
        assertEquals("signer", c.getLabel().getCkAttribute().getString());
        assertTrue(c.isTokenObject());
        PKCS11Object[] keys = find(session, new RSAPrivateKey());
        assertEquals(1, keys.length);
        RSAPrivateKey key = (RSAPrivateKey) keys[0];
        assertEquals(((RSAPublicKey) cert.getPublicKey()).getModulus(), key.getModulus().getBigInteger());
        assertArrayEquals(c.getKeyID().getBytes(), key.getKeyID().getBytes());
        assertTrue(key.usageSign().getBooleanValue());
    }

    @Test
    void signAndVerify() throws Exception {
        Session session = openToken().openSession(true, false);
        RSAPrivateKey key = (RSAPrivateKey) find(session, new RSAPrivateKey())[0];
        long certHandle = find(session, new X509PublicKeyCertificate())[0].getObjectHandle();
        byte[] data = "message to sign".getBytes();
        session.signInit(Mechanism.SHA256_RSA_PKCS, key);
        byte[] sig = session.sign(data);

        Signature jca = Signature.getInstance("SHA256withRSA");
        jca.initVerify(cert.getPublicKey());
        jca.update(data);
        assertTrue(jca.verify(sig));

        session.verifyInit(Mechanism.SHA256_RSA_PKCS, certHandle);
        assertTrue(session.verify(data, sig));
        data[0] ^= 1;
        session.verifyInit(Mechanism.SHA256_RSA_PKCS, certHandle);
        assertFalse(session.verify(data, sig));
    }
}
