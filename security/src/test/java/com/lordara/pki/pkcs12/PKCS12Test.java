/*
 * Checks that PKCS12 files written by this package load back and interoperate with the JDK's
 * PKCS12 key store and BouncyCastle's PFX builders. Keys and certificates go through PKCS12.store
 * and PKCS12.load, while PFX decodes the same bytes on its own to check the MAC without touching
 * the key bags. Each test registers LordaraProvider first. Security.addProvider returns -1 and
 * changes nothing when the provider is already installed, so the repeated calls do no harm.
 */
package com.lordara.pki.pkcs12;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509CRL;
import java.util.Date;

import org.bouncycastle.asn1.pkcs.CRLBag;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lordara.TestKeys;
import com.lordara.asn1.BERDecoder;
import com.lordara.asn1.DEREncoder;
import com.lordara.pkcs.pkcs8.EncryptedPrivateKeyInfo;
import com.lordara.provider.crypto.LordaraProvider;

class PKCS12Test {

    /** PKCS12 store and load; the PFX MAC check fails for a wrong password. */
    @Test
    void storeLoadAndMac() throws Exception {
        Security.addProvider(new LordaraProvider());
        TestKeys alice = new TestKeys("Alice");
        TestKeys other = new TestKeys("Other");
        char[] pw = "p12 secret".toCharArray();

        PKCS12 p12 = new PKCS12();
        p12.addKeyPair("alice", alice.pair.getPrivate(), alice.cert);
        // Only a certificate is added for Other, with no key, so after loading it is expected from
        // getCertificates and not from getKeyPairs.
        p12.addCertificate(other.cert);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p12.store(pw, out);
        // The same bytes are used three times: the correct-password load, the separate PFX decode
        // and the wrong-password load.
        byte[] der = out.toByteArray();

        PKCS12 back = new PKCS12();
        assertTrue(back.load(pw, new ByteArrayInputStream(der)));
        // Only one key pair was stored, so the first element of the enumeration is Alice's.
        CertificateAndPrivateKey pair = (CertificateAndPrivateKey) back.getKeyPairs().nextElement();
        assertArrayEquals(alice.pair.getPrivate().getEncoded(), pair.getPrivateKey().getEncoded());
        assertEquals(alice.cert, pair.getCertificate());
        assertEquals(other.cert, back.getCertificates().nextElement());

        PFX pfx = new PFX();
        // Decoding into a PFX gives access to the outer MAC alone, so verify can be checked apart
        // from key decryption.
        pfx.decode(new BERDecoder(der));
        assertTrue(pfx.verify(pw));
        // With a wrong password verify returns false rather than throwing.
        assertFalse(pfx.verify("wrong".toCharArray()));
        // the keys are decrypted in load, so a wrong password fails there
        assertThrows(IOException.class,
            () -> new PKCS12().load("wrong".toCharArray(), new ByteArrayInputStream(der)));
    }

    /** The keys are stored under 3-key triple DES, and the JDK's PKCS12 key store reads the file. */
    @Test
    void storesKeysUnderTripleDes() throws Exception {
        Security.addProvider(new LordaraProvider());
        TestKeys alice = new TestKeys("Alice");
        char[] pw = "p12 secret".toCharArray();
        PKCS12 p12 = new PKCS12();
        p12.addKeyPair("alice", alice.pair.getPrivate(), alice.cert);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p12.store(pw, out);

        PFX pfx = new PFX();
        pfx.decode(new BERDecoder(out.toByteArray()));
        // The test expects the encrypted key to be bag 0 of the first SafeContents, since only one
        // key pair was added.
        SafeBag keyBag = ((SafeContents) pfx.elements().nextElement()).getSafeBagAt(0);
        assertEquals("PBEWithSHAAnd3KeyTripleDES",
            ((EncryptedPrivateKeyInfo) keyBag.getBagValue()).getAlgorithmID().getAlgName());
        // The JDK's own PKCS12 key store must check the MAC and decrypt the key with the same
        // password, which shows the file's algorithms are ones it supports.
        KeyStore jdk = KeyStore.getInstance("PKCS12", "SUN");
        jdk.load(new ByteArrayInputStream(out.toByteArray()), pw);
        // The store holds one alias, so the first alias is Alice's key entry.
        assertArrayEquals(alice.pair.getPrivate().getEncoded(),
            jdk.getKey(jdk.aliases().nextElement(), pw).getEncoded());
    }

    /** A PFX MACed with MD5 verifies with its password. */
    @Test
    void verifiesMd5Mac() throws Exception {
        Security.addProvider(new LordaraProvider());
        char[] pw = "p12 secret".toCharArray();
        PFX pfx = new PFX();
        // An empty SafeContents still gives the PFX content to MAC.
        pfx.addSafeContents(new SafeContents());
        // An MD5 MAC with 2048 iterations and an 8-byte salt, set before mac computes it.
        pfx.setMacParameter("MD5", 2048, "saltsalt".getBytes());
        pfx.mac(pw);
        DEREncoder enc = new DEREncoder();
        pfx.encode(enc);

        PFX back = new PFX();
        back.decode(new BERDecoder(enc.toByteArray()));
        assertTrue(back.verify(pw));
        assertFalse(back.verify("wrong".toCharArray()));
    }

    /** A JDK legacy file (friendly name and local key id) gives its key paired with its certificate. */
    @Test
    void loadsJdkLegacyFile() throws Exception {
        Security.addProvider(new LordaraProvider());
        TestKeys ca = new TestKeys("Test CA");
        TestKeys alice = new TestKeys("Alice", ca);
        PKCS12 p12 = new PKCS12();
        // The file pairs Alice's key with her certificate only through attributes, so loading must
        // match them up rather than rely on bag order.
        assertTrue(p12.load(PKCS12KeyStoreTest.pw,
            new ByteArrayInputStream(PKCS12KeyStoreTest.jdkLegacyFile(ca, alice))));

        CertificateAndPrivateKey pair = (CertificateAndPrivateKey) p12.getKeyPairs().nextElement();
        assertArrayEquals(alice.pair.getPrivate().getEncoded(), pair.getPrivateKey().getEncoded());
        assertEquals(alice.cert, pair.getCertificate());
        // The CA certificate has no key with it, so it appears among the plain certificates.
        assertEquals(ca.cert, p12.getCertificates().nextElement());
    }

    /** A CRL bag is typed x509CRL; the CRL of a standard file is written to the PKCS12's file. */
    @Test
    void crlBag(@TempDir Path dir) throws Exception {
        Security.addProvider(new LordaraProvider());
        TestKeys ca = new TestKeys("Test CA");
        // An empty CRL issued and signed by the test CA, dated now.
        X509CRLHolder holder = new JcaX509v2CRLBuilder(ca.cert, new Date())
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.pair.getPrivate()));
        X509CRL crl = new JcaX509CRLConverter().getCRL(holder);

        // The bag from BagFactory is reparsed with BouncyCastle to check its CRL type identifier
        // independently.
        CRLBag bag = CRLBag.getInstance(BagFactory.encodeBag(BagFactory.crlBag, crl));
        assertEquals(PKCSObjectIdentifiers.x509Crl, bag.getCrlId());

        char[] pw = "p12 secret".toCharArray();
        // BouncyCastle builds the PFX, with its single CRL bag in unencrypted data, MACed under
        // pw.
        byte[] pfx = new PKCS12PfxPduBuilder().addData(new PKCS12SafeBagBuilder(holder).build())
            .build(new BcPKCS12MacCalculatorBuilder(), pw).getEncoded();
        Path file = dir.resolve("crl.der");
        // The PKCS12 is given a file path, and the assertion below expects load to write the DER
        // of the CRL it finds into that file.
        new PKCS12(file.toString()).load(pw, new ByteArrayInputStream(pfx));
        assertArrayEquals(crl.getEncoded(), Files.readAllBytes(file));
    }
}
