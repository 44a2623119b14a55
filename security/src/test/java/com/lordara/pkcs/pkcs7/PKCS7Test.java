/*
 * Runs each PKCS#7 content type through a full round trip. A test builds a structure, contentInfo
 * wraps it in a ContentInfo and DER-encodes it, and parse decodes it back to the typed content.
 * The result is then verified, opened, decrypted or digested. The same bytes are also given to
 * BouncyCastle CMS classes or to JCA Signature objects so that both sides agree. setUp registers
 * the provider, which KeyGenerator and Cipher look up by name, and creates the alice and bob key
 * sets shared by every test. The TestKeys objects are passed where verify and open take a key
 * manager.
 */
package com.lordara.pkcs.pkcs7;

import static org.junit.jupiter.api.Assertions.*;

import com.lordara.TestKeys;
import com.lordara.asn1.BERDecoder;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.cryptox.Cipher;
import com.lordara.cryptox.spec.IvParameterSpec;
import com.lordara.provider.crypto.LordaraProvider;

import java.security.MessageDigest;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** PKCS#7 end to end; every structure goes through a ContentInfo. */
class PKCS7Test {
    static final byte[] MSG = "PKCS#7 test content".getBytes();
    /**
     * alice signs in every test; bob co-signs and is the usual envelope recipient.
     */
    static TestKeys alice, bob;

    @BeforeAll
    static void setUp() throws Exception {
        Security.addProvider(new LordaraProvider());
        alice = new TestKeys("Alice");
        bob = new TestKeys("Bob");
    }

    /**
     * SHA256 digest; with attrs the signer carries authenticated attributes, and the tests then
     * find messageDigest, contentType and signingTime in it. Without them getSigningTime returns
     * null.
     */
    static SigningSigner signer(TestKeys k, boolean attrs) {
        SigningSigner s = new SigningSigner();
        s.setSigningKey(k.pair.getPrivate(), k.cert);
        s.setDigestAlgorithm(new AlgorithmID("SHA256", null));
        if (attrs)
            s.setEmptyAuthenticatedAttributes();
        return s;
    }

    /**
     * Wrapping in a ContentInfo puts the content type OID before the content, which is what lets
     * parse pick the right class.
     */
    static byte[] contentInfo(PKCS7Type t) throws Exception {
        ContentInfo ci = new ContentInfo();
        ci.setContent(t);
        DEREncoder enc = new DEREncoder();
        ci.encode(enc);
        return enc.toByteArray();
    }

    /**
     * The class returned depends on the OID in the bytes, so a wrong target type only fails at the
     * caller's assignment, with ClassCastException.
     */
    @SuppressWarnings("unchecked")
    static <T extends PKCS7Type> T parse(byte[] contentInfo) throws Exception {
        ContentInfo ci = new ContentInfo();
        ci.decode(new BERDecoder(contentInfo));
        return (T) ci.getContent();
    }

    /**
     * The algorithm parameter is a DER OCTET STRING holding the first ivLen bytes of the
     * 16-character string. For example, ivLen 8 gives "01234567", a DESede IV, and 16 gives the
     * whole string, a SEED IV. More than 16 would pad with zero bytes.
     */
    static AlgorithmID withIv(String alg, int ivLen) throws Exception {
        DEREncoder enc = new DEREncoder();
        enc.encodeOctetString(Arrays.copyOf("0123456789abcdef".getBytes(), ivLen));
        return new AlgorithmID(alg, enc.toByteArray());
    }

    /**
     * Every SignedData here has one signer, or the first one is enough for the check.
     */
    static SignerInfo firstSigner(SignedData sd) {
        return (SignerInfo) sd.getSignerInfos().nextElement();
    }

    static byte[] sha256(byte[] b) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(b);
    }

    /**
     * Only valid when the content, after parse, open or decrypt, is a Data.
     */
    static byte[] content(PKCS7Type t) throws Exception {
        return ((Data) t.getContent()).getRawContent();
    }

    /** BouncyCastle verifies every signer of a ContentInfo, over the content given. */
    static void bcVerify(byte[] contentInfo, byte[] content, int signers) throws Exception {
        // The content is passed separately, so BouncyCastle checks the signatures over these bytes
        // whether or not the ContentInfo embeds them.
        CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(content), contentInfo);
        assertEquals(signers, cms.getSignerInfos().size());
        for (SignerInformation si : cms.getSignerInfos()) {
            // Picks the certificate by serial number; any serial other than alice's is taken as
            // bob's.
            X509Certificate c = si.getSID().getSerialNumber().equals(alice.cert.getSerialNumber()) ? alice.cert : bob.cert;
            assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(c)));
        }
    }

    // version 1 with authenticated attributes and version 0 without, RSA15 and PSS
    @Test
    void signsWithAndWithoutAuthenticatedAttributes() throws Exception {
        // Four runs: versions 0 and 1, each with RSA15 and PSS; only version 1 gets authenticated
        // attributes.
        for (int version = 0; version <= 1; version++) {
            for (String alg : new String[] {"RSA15", "PSS"}) {
                SignedData sd = new SignedData();
                sd.setVersion(version);
                sd.setContent(MSG);
                sd.sign(new SigningSigner[] {signer(alice, version == 1)}, alg);
                byte[] der = contentInfo(sd);
                SignedData back = parse(der);
                back.verify(alice);
                SignerInfo si = firstSigner(back);
                assertEquals(version == 1, si.hasAuthenticatedAttributes());
                if (version == 1) {
                    assertArrayEquals(sha256(MSG), si.getAttrMessageDigest());
                    assertEquals(PKCS7Factory.data, si.getAttrContentType());
                }
                // BouncyCastle checks only the RSA15 runs; PSS is checked against the JCA in
                // signsPSSWithoutAuthenticatedAttributes.
                if (alg.equals("RSA15"))
                    bcVerify(der, MSG, 1);
            }
        }
    }

    // a pre-hashed content, a co-signature, and a co-signature without the plain data
    @Test
    void signsPreHashedAndCoSigns() throws Exception {
        SignedData hashed = new SignedData();
        hashed.setContent(sha256(MSG));
        // The content is already the SHA-256 of MSG and the extra true marks it so. BouncyCastle
        // verifies against MSG itself, so the digest must be signed as given, not hashed again.
        hashed.sign(new SigningSigner[] {signer(alice, true)}, "RSA15", true);
        bcVerify(contentInfo(hashed), MSG, 1);

        SignedData first = new SignedData();
        first.setContent(MSG);
        first.sign(new SigningSigner[] {signer(alice, true)}, "RSA15");
        byte[] firstInfo = contentInfo(first);

        SignedData co = new SignedData();
        // The content is the whole encoded ContentInfo of a signed message.
        co.setContent(firstInfo);
        co.sign(new SigningSigner[] {signer(bob, true)}, "RSA15");
        byte[] coInfo = contentInfo(co);
        assertEquals(2, ((SignedData) parse(coInfo)).verify(null).length);
        // BouncyCastle finds two signers over MSG, so co-signing adds bob to alice's SignedData
        // instead of wrapping it.
        bcVerify(coInfo, MSG, 2);

        SignedData noPlain = new SignedData();
        noPlain.setContent(firstInfo);
        // Leaves the plain data out of the result; both signers still verify when MSG is given
        // separately.
        noPlain.signWithOutPlainData(new SigningSigner[] {signer(bob, true)}, "RSA15", true);
        bcVerify(contentInfo(noPlain), MSG, 2);
    }

    // parse, read and verify; a changed content or signature fails
    @Test
    void parsesAndVerifies() throws Exception {
        SignedData sd = new SignedData();
        sd.setContent(MSG);
        sd.sign(new SigningSigner[] {signer(alice, true)}, "RSA15");
        byte[] der = contentInfo(sd);

        SignedData back = parse(der);
        back.verify(alice);
        assertArrayEquals(MSG, content(back));
        assertEquals(PKCS7Factory.data, back.getContentType());
        assertEquals(alice.cert, Collections.list(back.getCertificates()).get(0));
        // The signing time must lie within 600000 ms, ten minutes, of now.
        assertTrue(Math.abs(firstSigner(back).getSigningTime().getTime() - System.currentTimeMillis()) < 600000L);

        byte[] changed = der.clone();
        // ISO-8859-1 maps each byte to one char, so the index of the text is the byte offset of
        // MSG in the DER; its first byte gets its low bit flipped.
        changed[new String(der, "ISO-8859-1").indexOf(new String(MSG))] ^= 1;
        assertThrows(PKCS7Exception.class, () -> ((SignedData) parse(changed)).verify(alice));
        byte[] badSig = der.clone();
        // Flips the final byte of the encoding; verify must throw, not return.
        badSig[badSig.length - 1] ^= 1;
        assertThrows(PKCS7Exception.class, () -> ((SignedData) parse(badSig)).verify(alice));
    }

    // a SignedData without certificates or CRLs takes the signer's certificate from the key manager
    @Test
    void verifiesWithoutCertificatesThroughTheKeyManager() throws Exception {
        // The generator gets a signer but no certificates or CRLs, so the SignedData carries none.
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(alice.pair.getPrivate()), alice.cert));
        byte[] der = gen.generate(new CMSProcessableByteArray(MSG), true).getEncoded();

        SignedData sd = parse(der);
        assertFalse(sd.getCRLs().hasMoreElements());
        // alice's key manager supplies the certificate; bob's can't, and verify throws.
        assertEquals(1, sd.verify(alice).length);
        assertThrows(PKCS7Exception.class, () -> ((SignedData) parse(der)).verify(bob));
    }

    // an envelope for two recipients, with SEED/CBC (no IV parameter) and DESede/CBC (IV parameter)
    @Test
    void sealsAndOpensForEachRecipient() throws Exception {
        byte[] der = null;
        // One envelope per algorithm: SEED/CBC without a parameter, then DESede/CBC with an 8-byte
        // IV. Both recipients must open each one.
        for (AlgorithmID alg : new AlgorithmID[] {new AlgorithmID("SEED/CBC", null), withIv("DESede/CBC", 8)}) {
            EnvelopedData ed = new EnvelopedData();
            ed.setContent(new Data(MSG));
            ed.seal(alg, new Sealer[] {new Sealer(alice.cert), new Sealer(bob.cert)});
            der = contentInfo(ed);
            for (TestKeys k : new TestKeys[] {alice, bob}) {
                EnvelopedData back = parse(der);
                back.open(k);
                assertArrayEquals(MSG, content(back));
            }
        }
        // der still holds the DESede envelope, addressed to alice and bob only.
        TestKeys stranger = new TestKeys("Stranger");
        EnvelopedData notForStranger = parse(der);
        assertThrows(PKCS7Exception.class, () -> notForStranger.open(stranger));
    }

    // signAndSeal, then openAndVerify, with and without authenticated attributes and an IV parameter
    @Test
    void signsAndSealsThenOpensAndVerifies() throws Exception {
        for (boolean attrs : new boolean[] {true, false}) {
            SignedAndEnvelopedData se = new SignedAndEnvelopedData();
            se.setContent(new Data(MSG));
            se.addMessageDigestAlgorithm(new AlgorithmID("SHA256", null));
            // With attrs, the algorithm carries a 16-byte IV; without them, it has no parameter.
            se.signAndSeal(new SigningSigner[] {signer(alice, attrs)}, attrs ? withIv("SEED/CBC", 16) : new AlgorithmID("SEED/CBC", null),
                    new Sealer[] {new Sealer(bob.cert)});
            SignedAndEnvelopedData back = parse(contentInfo(se));
            assertEquals(1, back.openAndVerify(null, bob, alice).length);
            assertArrayEquals(MSG, content(back));
        }
    }

    // the vendor's encrypted unauthenticated attributes; the key comes from the date
    @Test
    void encryptsUnauthenticatedAttributesWithTheDate() throws Exception {
        // The same date must be given to decrypt; a date one second (1000 ms) later gives other
        // bytes.
        Date date = new Date(1700000000000L);
        byte[] random = "random-0123456789".getBytes();
        byte[] device = "device-info".getBytes();
        SigningSigner s = signer(alice, true);
        s.setEncrytpedRandom(random, date);
        s.setEncryptedDeviceInfo(device, date);
        SignedData sd = new SignedData();
        sd.setContent(MSG);
        sd.sign(new SigningSigner[] {s}, "RSA15");

        SignedData back = parse(contentInfo(sd));
        back.verify(alice);
        SignerInfo si = firstSigner(back);
        assertArrayEquals(random, si.doCipherPrivatekeyRandom(date, si.getAttrEncryptedRandom(), 2, false));
        // The device info is read back by its OID string.
        byte[] encDevice = si.getUnauthenticatedAttributeValue("1.3.6.1.4.1.7150.3.2");
        assertArrayEquals(device, si.doCipherPrivatekeyRandom(date, encDevice, 2, false));
        assertFalse(Arrays.equals(device, si.doCipherPrivatekeyRandom(new Date(1700000001000L), encDevice, 2, false)));
    }

    // EncryptedData with a secret key or a cipher; DigestedData
    @Test
    void encryptsDataAndDigests() throws Exception {
        // The provider also offers a key generator under the cipher's full name.
        SecretKey key = KeyGenerator.getInstance("SEED/CBC", "Lordara").generateKey();
        AlgorithmID alg = withIv("SEED/CBC", 16);
        EncryptedData ed = new EncryptedData();
        ed.setContent(new Data(MSG));
        ed.encrypt(alg, key);
        EncryptedData back = parse(contentInfo(ed));
        back.decrypt(key);
        assertArrayEquals(MSG, content(back));

        Cipher enc = Cipher.getInstance("SEED/CBC", "Lordara");
        // One Cipher is initialized for encrypting and another for decrypting with the same key
        // and IV spec; encrypt and decrypt then use them as given.
        enc.init(1, key, new IvParameterSpec(new byte[16]));
        ed = new EncryptedData();
        ed.setContent(new Data(MSG));
        ed.encrypt(alg, enc);
        Cipher dec = Cipher.getInstance("SEED/CBC", "Lordara");
        dec.init(2, key, new IvParameterSpec(new byte[16]));
        back = parse(contentInfo(ed));
        back.decrypt(dec);
        assertArrayEquals(MSG, content(back));

        DigestedData dd = new DigestedData();
        dd.setDigestAlgorithm("SHA1");
        dd.setContent(new Data(MSG));
        // digest must run before encoding, or there is no digest to compare.
        dd.digest();
        DigestedData ddBack = parse(contentInfo(dd));
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(MSG), ddBack.getDigest());
        // checkDigest compares against the stored digest; other content gives false.
        assertTrue(ddBack.checkDigest(new Data(MSG)));
        assertFalse(ddBack.checkDigest(new Data("other".getBytes())));
    }

    // version 1 without authenticated attributes; PSS signs the content once, as a standard verifier checks
    @Test
    void signsPSSWithoutAuthenticatedAttributes() throws Exception {
        SignedData sd = new SignedData();
        sd.setContent(MSG);
        sd.sign(new SigningSigner[] {signer(alice, false)}, "PSS");
        SignedData back = parse(contentInfo(sd));
        back.verify(alice);
        SignerInfo si = firstSigner(back);
        assertNull(si.getSigningTime());
        assertNull(si.getAttrContentType());

        Signature pss = Signature.getInstance("RSASSA-PSS");
        // SHA-256, MGF1 with SHA-256, a 20-byte salt and trailer field 1. The JCA verifies over
        // MSG itself, so without attributes the signature covers the content exactly once.
        pss.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 20, 1));
        pss.initVerify(alice.cert.getPublicKey());
        pss.update(MSG);
        assertTrue(pss.verify(si.getEncryptedDigest()));
    }

    // with authenticated attributes the signature takes the signer's digest, not the certificate's algorithm
    @Test
    void signsAndSealsWithTheSignersDigest() throws Exception {
        SigningSigner s = signer(alice, true);
        // Replaces the SHA256 that signer set.
        s.setDigestAlgorithm(new AlgorithmID("SHA1", null));
        SignedAndEnvelopedData se = new SignedAndEnvelopedData();
        se.setContent(new Data(MSG));
        se.addMessageDigestAlgorithm(new AlgorithmID("SHA1", null));
        se.signAndSeal(new SigningSigner[] {s}, withIv("SEED/CBC", 16), new Sealer[] {new Sealer(bob.cert)});
        SignedAndEnvelopedData back = parse(contentInfo(se));
        assertEquals(1, back.openAndVerify(null, bob, alice).length);

        SignerInfo si = (SignerInfo) back.getSignerInfos().nextElement();
        Cipher dec = Cipher.getInstance("SEED/CBC", "Lordara");
        // In SignedAndEnvelopedData the encrypted digest is itself encrypted under the content
        // key. The IV is the 16 bytes withIv put into the algorithm.
        dec.init(2, se.getSecretKey(), new IvParameterSpec("0123456789abcdef".getBytes()));
        Signature sha1 = Signature.getInstance("SHA1withRSA");
        sha1.initVerify(alice.cert);
        // The signature is over the DER of the authenticated attributes with SHA1, the signer's
        // digest.
        sha1.update(si.getDERAuthAttrs());
        assertTrue(sha1.verify(dec.doFinal(si.getEncryptedDigest())));
    }

    // DigestedData and DigestInfo without a digest algorithm set take SHA1
    @Test
    void digestsWithTheDefaultAlgorithm() throws Exception {
        // No setDigestAlgorithm, so the default applies; the digest equals the JDK's SHA-1.
        DigestedData dd = new DigestedData();
        dd.setContent(new Data(MSG));
        dd.digest();
        DigestedData ddBack = parse(contentInfo(dd));
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(MSG), ddBack.getDigest());
        assertTrue(ddBack.checkDigest(new Data(MSG)));

        DigestInfo di = new DigestInfo();
        di.setDigest(ddBack.getDigest());
        DEREncoder enc = new DEREncoder();
        di.encode(enc);
        // BouncyCastle reads the algorithm OID from the DigestInfo encoding.
        assertEquals("1.3.14.3.2.26",
                org.bouncycastle.asn1.x509.DigestInfo.getInstance(enc.toByteArray()).getAlgorithmId().getAlgorithm().getId());
    }

    // without an IV parameter, or with a key of the caller's, each envelope has its own IV;
    // the sender keeps the session key; an envelope under the old fixed IV still opens
    @Test
    void sealsEachEnvelopeUnderItsOwnIv() throws Exception {
        // The caller's key is reused for every envelope of the loop.
        SecretKey key = KeyGenerator.getInstance("SEED/CBC", "Lordara").generateKey();
        for (AlgorithmID alg : new AlgorithmID[] {new AlgorithmID("SEED/CBC", null), withIv("SEED/CBC", 16)}) {
            byte[][] sealed = new byte[2][];
            for (int i = 0; i < 2; i++) {
                EnvelopedData ed = new EnvelopedData();
                ed.setContent(new Data(MSG));
                ed.seal(alg, key, new Sealer[] {new Sealer(bob.cert)});
                sealed[i] = ed.getEncryptedContentInfo().getEncryptedContent();
                EnvelopedData back = parse(contentInfo(ed));
                back.open(bob);
                assertArrayEquals(MSG, content(back));
            }
            // With an IV in the parameter, two seals under one key give the same ciphertext.
            // Without one, each seal takes its own IV, so the ciphertexts differ.
            assertEquals(alg.hasParameter(), Arrays.equals(sealed[0], sealed[1]));
        }

        EnvelopedData ed = new EnvelopedData();
        ed.setContent(new Data(MSG));
        ed.seal(new AlgorithmID("SEED/CBC", null), new Sealer[] {new Sealer(bob.cert)});
        Data own = new Data();
        // getSecretKey returns the session key after seal; decrypt gives the DER of the Data,
        // which is decoded here.
        own.decode(new BERDecoder(((EnvelopedData) parse(contentInfo(ed))).getEncryptedContentInfo().decrypt(ed.getSecretKey())));
        assertArrayEquals(MSG, own.getRawContent());

        EnvelopedData old = new EnvelopedData();
        old.setContent(new Data(MSG));
        // This overload takes the 16 IV bytes from the caller; bob must still open the result.
        old.seal(new AlgorithmID("SEED/CBC", null), "LORDARA PKCS7LIB".getBytes(), new Sealer[] {new Sealer(bob.cert)});
        EnvelopedData oldBack = parse(contentInfo(old));
        oldBack.open(bob);
        assertArrayEquals(MSG, content(oldBack));
    }

    // a session key sealed with OAEP and SHA256 is declared so; BouncyCastle and open(km, "SHA256") open it
    @Test
    void sealsTheSessionKeyWithOaep() throws Exception {
        EnvelopedData ed = new EnvelopedData();
        ed.setContent(new Data(MSG));
        // The session key goes to bob under RSA with OAEP and SHA256. BouncyCastle's recipient
        // decrypts it from the RecipientInfo alone, so the parameters must be written there.
        ed.seal(withIv("DESede/CBC", 8), new Sealer[] {new Sealer(bob.cert)}, "/ECB/OAEPPadding", "SHA256");
        byte[] der = contentInfo(ed);
        EnvelopedData back = parse(der);
        back.open(bob, "SHA256");
        assertArrayEquals(MSG, content(back));
        RecipientInformation ri = new CMSEnvelopedData(der).getRecipientInfos().getRecipients().iterator().next();
        assertArrayEquals(MSG, ri.getContent(new JceKeyTransEnvelopedRecipient(bob.pair.getPrivate())));
    }

    // EncryptedData under an algorithm without an IV parameter; a ContentInfo with only a type
    @Test
    void encryptsWithoutAnIvParameterAndEncodesATypeOnly() throws Exception {
        SecretKey key = KeyGenerator.getInstance("SEED/CBC", "Lordara").generateKey();
        EncryptedData ed = new EncryptedData();
        ed.setContent(new Data(MSG));
        // Without an IV parameter the encryption still round-trips through the encoding.
        ed.encrypt(new AlgorithmID("SEED/CBC", null), key);
        EncryptedData back = parse(contentInfo(ed));
        back.decrypt(key);
        assertArrayEquals(MSG, content(back));

        ContentInfo ci = new ContentInfo();
        ci.setContentType(PKCS7Factory.data);
        DEREncoder enc = new DEREncoder();
        ci.encode(enc);
        // A ContentInfo with only a type must encode like BouncyCastle's with null content: the
        // OID alone, with no [0] field.
        assertArrayEquals(new org.bouncycastle.asn1.cms.ContentInfo(CMSObjectIdentifiers.data, null).getEncoded(),
                enc.toByteArray());
    }
}
