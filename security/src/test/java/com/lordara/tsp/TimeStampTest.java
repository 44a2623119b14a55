/*
 * Checks the time-stamp protocol classes against BouncyCastle's TSP implementation in both
 * directions. Requests built here must match BouncyCastle's message imprint, nonce and certReq,
 * and BouncyCastle requests with extensions must survive a read and write. On the response side, a
 * TSA key signs a TimeStampToken whose TSTInfo is checked with BouncyCastle's parser. Responses
 * are then read with each status value: granted, granted with a status string, grantedWithMods and
 * rejection. The provider is registered once for the class.
 */
package com.lordara.tsp;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.Security;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.tsp.Accuracy;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lordara.TestKeys;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.pkcs.pkcs7.Data;
import com.lordara.pkcs.pkcs7.PKCS7Factory;
import com.lordara.pkcs.pkcs7.SignedData;
import com.lordara.pkcs.pkcs7.SigningSigner;
import com.lordara.provider.crypto.LordaraProvider;

class TimeStampTest {
    /**
     * Every message imprint in these tests is the SHA-256 digest of these bytes, as computed by
     * sha256().
     */
    static final byte[] DOC = "document".getBytes();

    @BeforeAll
    static void provider() {
        Security.addProvider(new LordaraProvider());
    }

    /** A request with nonce and certReq survives encoding; a BouncyCastle request parses. */
    @Test
    void request() throws Exception {
        // The constructor is given the document, not its hash. The equal imprint against
        // BouncyCastle's request, built from sha256(), shows it hashes DOC with SHA-256 itself.
        TimeStampReq req = new TimeStampReq(TimeStampReq.HASH_ALG_SHA256, DOC);
        // The nonce needs more than 32 bits, so it checks that the value survives as a long and is
        // not cut down to an int.
        req.setNonce(0x1234567890L);
        req.setCertReq(true);
        TimeStampReq parsed = new TimeStampReq(req.getEncoded());
        assertArrayEquals(req.getMessageImprint().getEncoded(), parsed.getMessageImprint().getEncoded());
        assertEquals(0x1234567890L, parsed.getNonce());
        assertTrue(parsed.getCertReq());

        // BouncyCastle's request sets nonce 7 and never sets certReq. The absent field must
        // therefore read as false.
        TimeStampReq bc = new TimeStampReq(new TimeStampRequestGenerator()
            .generate(TSPAlgorithms.SHA256, sha256(), BigInteger.valueOf(7)).getEncoded());
        assertArrayEquals(req.getMessageImprint().getEncoded(), bc.getMessageImprint().getEncoded());
        assertEquals(7, bc.getNonce());
        assertFalse(bc.getCertReq());
    }

    /** The TSA signs a token and answers; the client reads the status and verifies the token. */
    @Test
    void response() throws Exception {
        TestKeys tsa = new TestKeys("TSA");
        TimeStampReq req = new TimeStampReq(TimeStampReq.HASH_ALG_SHA256, DOC);
        TimeStampToken token = new TimeStampToken(new ASN1OID("1.2.3.4"), req.getMessageImprint(), 42);
        SigningSigner signer = new SigningSigner();
        signer.setSigningKey(tsa.pair.getPrivate(), tsa.cert);
        signer.setDigestAlgorithm(new AlgorithmID("SHA256"));
        signer.setEmptyAuthenticatedAttributes();
        ((SignedData) token.getContent()).sign(new SigningSigner[] {signer}, "RSA15");
        // Status 0 is granted in the PKIStatus values, the only case where the token is expected
        // back.
        byte[] der = new TimeStampResp(new PKIStatusInfo(0), token).getEncoded();

        TimeStampResp resp = new TimeStampResp(der);
        assertEquals(0, resp.getPKIStatusInfo().getStatus());
        SignedData sd = (SignedData) resp.getTimeStampToken().getContent();
        // The test relies on verify returning normally for the TSA's signature.
        sd.verify(null);
        assertEquals(PKCS7Factory.tstInfoData, sd.getContentType());
        org.bouncycastle.asn1.tsp.TSTInfo info =
            org.bouncycastle.asn1.tsp.TSTInfo.getInstance(((Data) sd.getContent()).getRawContent());
        assertEquals(42, info.getSerialNumber().getValue().intValue());
        assertEquals("1.2.3.4", info.getPolicy().getId());
        assertArrayEquals(sha256(), info.getMessageImprint().getHashedMessage());

        // a granted status with a status string, as BouncyCastle's TSA writes it, still gives the token
        byte[] withText = new org.bouncycastle.asn1.tsp.TimeStampResp(
            new org.bouncycastle.asn1.cmp.PKIStatusInfo(PKIStatus.granted, new PKIFreeText("Operation Okay")),
            org.bouncycastle.asn1.cms.ContentInfo.getInstance(token.getEncoded())).getEncoded();
        assertNotNull(new TimeStampResp(withText).getTimeStampToken());

        // Status 2 is rejection. The token is written into the response, yet the reader is
        // expected to give no token for this status.
        TimeStampResp rejected = new TimeStampResp(new TimeStampResp(new PKIStatusInfo(2), token).getEncoded());
        assertEquals(2, rejected.getPKIStatusInfo().getStatus());
        assertNull(rejected.getTimeStampToken());
    }

    static byte[] sha256() throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(DOC);
    }

    /** Extensions are [0] IMPLICIT; a request with one reads and writes back as BouncyCastle reads it. */
    @Test
    void requestWithExtensions() throws Exception {
        ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier("1.2.3.4.5");
        TimeStampRequestGenerator gen = new TimeStampRequestGenerator();
        gen.setCertReq(true);
        // Two extensions are added, so the later count check shows that none is lost or merged in
        // the round trip.
        gen.addExtension(oid, false, new DEROctetString(DOC));
        gen.addExtension(new ASN1ObjectIdentifier("1.2.3.4.6"), false, new DEROctetString(DOC));
        TimeStampReq req = new TimeStampReq(gen.generate(TSPAlgorithms.SHA256, sha256(), BigInteger.valueOf(7)).getEncoded());
        assertEquals(7, req.getNonce());
        // BouncyCastle reads this package's re-encoding of the request. The extension set
        // therefore has to come out in a form BouncyCastle accepts.
        TimeStampRequest back = new TimeStampRequest(req.getEncoded());
        assertEquals(2, back.getExtensionOIDs().size());
        assertEquals(new DEROctetString(DOC), back.getExtension(oid).getParsedValue());
    }

    /** A response granted with modifications gives its token; a TSTInfo with accuracy and nonce is read to its end. */
    @Test
    void grantedWithModsAndOptionalTokenInfo() throws Exception {
        TimeStampReq req = new TimeStampReq(TimeStampReq.HASH_ALG_SHA256, DOC);
        TimeStampToken token = new TimeStampToken(new ASN1OID("1.2.3.4"), req.getMessageImprint(), 42);
        // BouncyCastle writes this response with grantedWithMods, whose value is 1, and no status
        // string.
        byte[] der = new org.bouncycastle.asn1.tsp.TimeStampResp(
            new org.bouncycastle.asn1.cmp.PKIStatusInfo(PKIStatus.grantedWithMods),
            org.bouncycastle.asn1.cms.ContentInfo.getInstance(token.getEncoded())).getEncoded();
        TimeStampResp resp = new TimeStampResp(der);
        assertEquals(1, resp.getPKIStatusInfo().getStatus());
        // The token must come back byte for byte, not only be present.
        assertArrayEquals(token.getEncoded(), resp.getTimeStampToken().getEncoded());

        // The optional fields set are accuracy of 1 second, ordering false and nonce 7, with no
        // TSA name and no extensions.
        byte[] info = new org.bouncycastle.asn1.tsp.TSTInfo(new ASN1ObjectIdentifier("1.2.3.4"),
            new org.bouncycastle.asn1.tsp.MessageImprint(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), sha256()),
            new ASN1Integer(42), new ASN1GeneralizedTime(new Date()), new Accuracy(new ASN1Integer(1), null, null),
            ASN1Boolean.FALSE, new ASN1Integer(7), null, null).getEncoded();
        DERDecoder dec = new DERDecoder(info);
        // This instance only serves as the target of decode.
        new TSTInfo(null, new MessageImprint(), 0).decode(dec);
        // A tag of -1 means nothing is left after the TSTInfo. Decode must therefore have consumed
        // the optional accuracy, ordering and nonce rather than stopping early.
        assertEquals(-1, dec.peekNextTag());
    }
}
