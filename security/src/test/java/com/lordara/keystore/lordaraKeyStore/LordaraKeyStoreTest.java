/*
 * Round-trips a LordaraKeyStore holding a private key with its chain, a trusted certificate and an
 * AES key, the keys all under one PBE algorithm and key password. The store is MACed with a
 * separate store password, then encoded, decoded and checked entry by entry.
 */
package com.lordara.keystore.lordaraKeyStore;

import static org.junit.jupiter.api.Assertions.*;

import java.security.Security;
import java.security.cert.Certificate;

import org.junit.jupiter.api.Test;

import com.lordara.TestKeys;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.IssuerAndSerialNumber;
import com.lordara.cryptox.spec.SecretKeySpec;
import com.lordara.keystore.EnhancedKeyStoreException;
import com.lordara.provider.crypto.LordaraProvider;
import com.lordara.x509.extensions.SubjectKeyIdentifier;

class LordaraKeyStoreTest {

    /** Add entries, MAC, encode, decode, verify, then get them back three ways. */
    @Test
    void addMacEncodeDecodeVerify() throws Exception {
        Security.addProvider(new LordaraProvider());
        TestKeys ca = new TestKeys("Test CA");
        TestKeys alice = new TestKeys("Alice", ca);
        char[] storePw = "store".toCharArray();
        char[] keyPw = "key".toCharArray();
        // The PBE parameters are a DER SEQUENCE holding an eight-byte salt and then an iteration
        // count of 2048.
        DEREncoder params = new DEREncoder();
        int id = params.encodeSequence();
        params.encodeOctetString(new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        params.encodeInteger(2048);
        params.endOf(id);
        AlgorithmID pbe = new AlgorithmID("PBEWithSHAAnd3KeyTripleDES", params.toByteArray());
        SecretKeySpec aes = new SecretKeySpec(new byte[] {9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 1, 2, 3, 4, 5, 6}, "AES");
        byte[] skid = {42, 43};

        LordaraKeyStore ks = new LordaraKeyStore();
        // The chain is given CA first; the check further down expects it back leaf first.
        assertTrue(ks.add(alice.pair.getPrivate(), new Certificate[] {ca.cert, alice.cert}, pbe, keyPw, "alice"));
        assertTrue(ks.add(ca.cert, "ca"));
        assertTrue(ks.add(aes, skid, pbe, keyPw, "aes"));
        ks.mac(storePw);
        DEREncoder enc = new DEREncoder();
        ks.encode(enc);

        LordaraKeyStore back = new LordaraKeyStore();
        back.decode(new DERDecoder(enc.toByteArray()));
        // Only the store password passes the MAC check; a different one must fail.
        assertTrue(back.verify(storePw));
        assertFalse(back.verify("wrong".toCharArray()));

        byte[] keyDer = alice.pair.getPrivate().getEncoded();
        IssuerAndSerialNumber iasn = new IssuerAndSerialNumber();
        iasn.set(alice.cert);
        assertArrayEquals(keyDer, back.getPrivateKey("alice", keyPw).getEncoded());
        // The same private key is found by alias, by issuer and serial number, and by the subject
        // key identifier computed from the public key.
        assertArrayEquals(keyDer, back.getPrivateKey(iasn, keyPw).getEncoded());
        assertArrayEquals(keyDer,
            back.getPrivateKey(new SubjectKeyIdentifier(alice.cert.getPublicKey()).getKID(), keyPw).getEncoded());
        assertArrayEquals(new Certificate[] {alice.cert, ca.cert}, back.getCertChain("alice"));
        assertEquals(ca.cert, back.getCertificate("ca"));
        assertArrayEquals(aes.getEncoded(), back.getSecretKey(skid, keyPw).getEncoded());
        assertEquals("AES", back.getSecretKey("aes", keyPw).getAlgorithm());
        // A wrong key password must raise an exception rather than return a null or a garbage key.
        assertThrows(EnhancedKeyStoreException.class, () -> back.getPrivateKey("alice", "wrong".toCharArray()));
    }
}
