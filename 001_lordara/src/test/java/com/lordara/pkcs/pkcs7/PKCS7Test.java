package com.lordara.pkcs.pkcs7;

import static org.junit.jupiter.api.Assertions.*;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.BERDecoder;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.cryptox.Cipher;
import com.lordara.cryptox.spec.IvParameterSpec;
import com.lordara.provider.crypto.LordaraProvider;

import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The PKCS#7 jobs 1-7 of jobs.md, end to end. */
class PKCS7Test {
    static final byte[] MSG = "PKCS#7 test content".getBytes();
    static Keys alice, bob, stranger;

    @BeforeAll
    static void setUp() throws Exception {
        Security.addProvider(new LordaraProvider());
        alice = new Keys("Alice");
        bob = new Keys("Bob");
        stranger = new Keys("Stranger");
    }

    static SigningSigner signer(Keys k, boolean attrs) {
        SigningSigner s = new SigningSigner();
        s.setSigningKey(k.pair.getPrivate(), k.cert);
        s.setDigestAlgorithm(new AlgorithmID("SHA256", null));
        if (attrs)
            s.setEmptyAuthenticatedAttributes();
        return s;
    }

    static byte[] der(ASN1Type t) throws Exception {
        DEREncoder enc = new DEREncoder();
        t.encode(enc);
        return enc.toByteArray();
    }

    static byte[] contentInfo(PKCS7Type t) throws Exception {
        ContentInfo ci = new ContentInfo();
        ci.setContent(t);
        DEREncoder enc = new DEREncoder();
        ci.encode(enc);
        return enc.toByteArray();
    }

    static <T extends ASN1Type> T decode(T t, byte[] der) throws Exception {
        t.decode(new DERDecoder(der));
        return t;
    }

    static AlgorithmID withIv(String alg, int ivLen) throws Exception {
        DEREncoder enc = new DEREncoder();
        enc.encodeOctetString(Arrays.copyOf("0123456789abcdef".getBytes(), ivLen));
        return new AlgorithmID(alg, enc.toByteArray());
    }

    static SignerInfo firstSigner(SignedData sd) {
        return (SignerInfo) sd.getSignerInfos().nextElement();
    }

    static byte[] sha256(byte[] b) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(b);
    }

    /** BouncyCastle verifies every signer of a ContentInfo, over the content given. */
    static void bcVerify(byte[] contentInfo, byte[] content, int signers) throws Exception {
        CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(content), contentInfo);
        assertEquals(signers, cms.getSignerInfos().size());
        for (SignerInformation si : cms.getSignerInfos()) {
            X509Certificate c = si.getSID().getSerialNumber().equals(alice.cert.getSerialNumber()) ? alice.cert : bob.cert;
            assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(c)));
        }
    }

    // job 1: version 1 with authenticated attributes and version 0 without, RSA15 and PSS, DER
    @Test
    void signsWithAndWithoutAuthenticatedAttributes() throws Exception {
        for (int version = 0; version <= 1; version++) {
            for (String alg : new String[] {"RSA15", "PSS"}) {
                SignedData sd = new SignedData();
                sd.setVersion(version);
                sd.setContent(MSG);
                sd.sign(new SigningSigner[] {signer(alice, version == 1)}, alg);
                SignedData back = decode(new SignedData(), der(sd));
                back.verify(alice);
                SignerInfo si = firstSigner(back);
                assertEquals(version == 1, si.hasAuthenticatedAttributes());
                if (version == 1) {
                    assertArrayEquals(sha256(MSG), si.getAttrMessageDigest());
                    assertEquals(PKCS7Factory.data, si.getAttrContentType());
                    assertNotNull(si.getSigningTime());
                }
                if (alg.equals("RSA15"))
                    bcVerify(contentInfo(sd), MSG, 1);
            }
        }
    }

    // job 2: a pre-hashed content, a co-signature, and a co-signature without the plain data
    @Test
    void signsPreHashedAndCoSigns() throws Exception {
        SignedData hashed = new SignedData();
        hashed.setContent(sha256(MSG));
        hashed.sign(new SigningSigner[] {signer(alice, true)}, "RSA15", true);
        bcVerify(contentInfo(hashed), MSG, 1);

        SignedData first = new SignedData();
        first.setContent(MSG);
        first.sign(new SigningSigner[] {signer(alice, true)}, "RSA15");
        byte[] firstInfo = contentInfo(first);

        SignedData co = new SignedData();
        co.setContent(firstInfo);
        co.sign(new SigningSigner[] {signer(bob, true)}, "RSA15");
        assertEquals(2, decode(new SignedData(), der(co)).verify(null).length);
        bcVerify(contentInfo(co), MSG, 2);

        SignedData noPlain = new SignedData();
        noPlain.setContent(firstInfo);
        noPlain.signWithOutPlainData(new SigningSigner[] {signer(bob, true)}, "RSA15", true);
        bcVerify(contentInfo(noPlain), MSG, 2);
    }

    // job 3: parse, read and verify; a changed content or signature fails
    @Test
    void parsesAndVerifies() throws Exception {
        SignedData sd = new SignedData();
        sd.setContent(MSG);
        sd.sign(new SigningSigner[] {signer(alice, true)}, "RSA15");
        byte[] der = der(sd);

        SignedData back = decode(new SignedData(), der);
        VerifyingSigner[] vs = back.verify(alice);
        assertEquals(alice.cert, vs[0].getCertificate());
        assertArrayEquals(MSG, ((Data) back.getContent()).getRawContent());
        assertEquals(PKCS7Factory.data, back.getContentType());
        assertEquals(alice.cert, Collections.list(back.getCertificates()).get(0));
        assertTrue(Math.abs(firstSigner(back).getSigningTime().getTime() - System.currentTimeMillis()) < 600000L);

        byte[] changed = der.clone();
        int at = Collections.indexOfSubList(Arrays.asList(box(changed)), Arrays.asList(box(MSG)));
        changed[at] ^= 1;
        assertThrows(PKCS7Exception.class, () -> decode(new SignedData(), changed).verify(alice));
        byte[] badSig = der.clone();
        badSig[badSig.length - 1] ^= 1;
        assertThrows(PKCS7Exception.class, () -> decode(new SignedData(), badSig).verify(alice));
    }

    static Byte[] box(byte[] b) {
        Byte[] r = new Byte[b.length];
        for (int i = 0; i < b.length; i++)
            r[i] = b[i];
        return r;
    }

    // job 4: an envelope for two recipients, with SEED/CBC (fixed IV) and DESede/CBC (IV parameter)
    @Test
    void sealsAndOpensForEachRecipient() throws Exception {
        PKCS7KeyManager strangerKm = new PKCS7KeyManager() {
            public PrivateKey getPrivateKey(com.lordara.asn1.useful.IssuerAndSerialNumber iasn) {
                return stranger.pair.getPrivate();
            }
            public X509Certificate getCertificate(com.lordara.asn1.useful.IssuerAndSerialNumber iasn) {
                return null;
            }
        };
        for (AlgorithmID alg : new AlgorithmID[] {new AlgorithmID("SEED/CBC", null), withIv("DESede/CBC", 8)}) {
            EnvelopedData ed = new EnvelopedData();
            ed.setContent(new Data(MSG));
            ed.seal(alg, new Sealer[] {new Sealer(alice.cert), new Sealer(bob.cert)});
            byte[] der = der(ed);
            for (Keys k : new Keys[] {alice, bob}) {
                EnvelopedData back = decode(new EnvelopedData(), der);
                back.open(k);
                assertArrayEquals(MSG, ((Data) back.getContent()).getRawContent());
            }
            assertThrows(PKCS7Exception.class, () -> decode(new EnvelopedData(), der).open(strangerKm));
            assertThrows(PKCS7Exception.class, () -> decode(new EnvelopedData(), der).open(stranger));
        }
    }

    // job 5: signAndSeal, then openAndVerify, with and without authenticated attributes
    @Test
    void signsAndSealsThenOpensAndVerifies() throws Exception {
        for (boolean attrs : new boolean[] {true, false}) {
            SignedAndEnvelopedData se = new SignedAndEnvelopedData();
            se.setContent(new Data(MSG));
            se.addMessageDigestAlgorithm(new AlgorithmID("SHA256", null));
            se.signAndSeal(new SigningSigner[] {signer(alice, attrs)}, withIv("SEED/CBC", 16),
                    new Sealer[] {new Sealer(bob.cert)});
            SignedAndEnvelopedData back = decode(new SignedAndEnvelopedData(), der(se));
            VerifyingSigner[] vs = back.openAndVerify(null, bob, alice);
            assertEquals(alice.cert, vs[0].getCertificate());
            assertArrayEquals(MSG, ((Data) back.getContent()).getRawContent());
        }
    }

    // job 6: the vendor's encrypted unauthenticated attributes
    @Test
    void encryptsUnauthenticatedAttributesWithTheDate() throws Exception {
        Date date = new Date(1700000000000L);
        byte[] random = "random-0123456789".getBytes();
        byte[] device = "device-info".getBytes();
        SigningSigner s = signer(alice, true);
        s.setEncrytpedRandom(random, date);
        s.setEncryptedDeviceInfo(device, date);
        SignedData sd = new SignedData();
        sd.setContent(MSG);
        sd.sign(new SigningSigner[] {s}, "RSA15");

        SignedData back = decode(new SignedData(), der(sd));
        back.verify(alice);
        SignerInfo si = firstSigner(back);
        assertArrayEquals(random, si.doCipherPrivatekeyRandom(date, si.getAttrEncryptedRandom(), 2, false));
        byte[] encDevice = si.getUnauthenticatedAttributeValue("1.3.6.1.4.1.7150.3.2");
        assertArrayEquals(device, si.doCipherPrivatekeyRandom(date, encDevice, 2, false));
        assertFalse(Arrays.equals(device, si.doCipherPrivatekeyRandom(new Date(1700000001000L), encDevice, 2, false)));
    }

    // job 7: EncryptedData with a secret key or a cipher; DigestedData
    @Test
    void encryptsDataAndDigests() throws Exception {
        SecretKey key = KeyGenerator.getInstance("SEED/CBC", "Lordara").generateKey();
        AlgorithmID alg = withIv("SEED/CBC", 16);
        EncryptedData ed = new EncryptedData();
        ed.setContent(new Data(MSG));
        ed.encrypt(alg, key);
        EncryptedData back = decode(new EncryptedData(), der(ed));
        back.decrypt(key);
        assertArrayEquals(MSG, ((Data) back.getContent()).getRawContent());

        Cipher enc = Cipher.getInstance("SEED/CBC", "Lordara");
        enc.init(1, key, new IvParameterSpec(new byte[16]));
        ed = new EncryptedData();
        ed.setContent(new Data(MSG));
        ed.encrypt(alg, enc);
        Cipher dec = Cipher.getInstance("SEED/CBC", "Lordara");
        dec.init(2, key, new IvParameterSpec(new byte[16]));
        back = decode(new EncryptedData(), der(ed));
        back.decrypt(dec);
        assertArrayEquals(MSG, ((Data) back.getContent()).getRawContent());

        DigestedData dd = new DigestedData();
        dd.setDigestAlgorithm("SHA1");
        dd.setContent(new Data(MSG));
        dd.digest();
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(MSG), dd.getDigest());
        DigestedData ddBack = decode(new DigestedData(), der(dd));
        assertTrue(ddBack.checkDigest(new Data(MSG)));
        assertFalse(ddBack.checkDigest(new Data("other".getBytes())));
    }

    // job 7: ContentInfo encode and decode for each type
    @Test
    void contentInfoCarriesEachType() throws Exception {
        SignedData sd = new SignedData();
        sd.setContent(MSG);
        sd.sign(new SigningSigner[] {signer(alice, true)}, "RSA15");
        EnvelopedData env = new EnvelopedData();
        env.setContent(new Data(MSG));
        env.seal(new AlgorithmID("SEED/CBC", null), new Sealer[] {new Sealer(bob.cert)});
        SignedAndEnvelopedData se = new SignedAndEnvelopedData();
        se.setContent(new Data(MSG));
        se.addMessageDigestAlgorithm(new AlgorithmID("SHA256", null));
        se.signAndSeal(new SigningSigner[] {signer(alice, true)}, withIv("SEED/CBC", 16), new Sealer[] {new Sealer(bob.cert)});
        DigestedData dd = new DigestedData();
        dd.setDigestAlgorithm("SHA1");
        dd.setContent(new Data(MSG));
        dd.digest();
        EncryptedData ed = new EncryptedData();
        ed.setContent(new Data(MSG));
        ed.encrypt(withIv("SEED/CBC", 16), KeyGenerator.getInstance("SEED/CBC", "Lordara").generateKey());

        for (PKCS7Type t : new PKCS7Type[] {new Data(MSG), sd, env, se, dd, ed}) {
            byte[] der = contentInfo(t);
            ContentInfo back = new ContentInfo();
            ASN1Decoder dec = new BERDecoder(der);
            back.decode(dec);
            assertEquals(t.getType(), back.getContentType());
            assertEquals(t.getClass(), back.getContent().getClass());
            assertArrayEquals(der, contentInfo(back.getContent()));
        }
    }
}
