package com.lordara.tsp;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.Security;

import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lordara.provider.crypto.LordaraProvider;

class TimeStampTest {

    @BeforeAll
    static void provider() {
        Security.addProvider(new LordaraProvider());
    }

    /** Job 15: a request with nonce and certReq survives encoding; a BouncyCastle request parses. */
    @Test
    void request() throws Exception {
        TimeStampReq req = new TimeStampReq(TimeStampReq.HASH_ALG_SHA256, "document".getBytes());
        req.setNonce(0x1234567890L);
        req.setCertReq(true);
        TimeStampReq parsed = new TimeStampReq(req.getEncoded());
        assertArrayEquals(req.getMessageImprint().getEncoded(), parsed.getMessageImprint().getEncoded());
        assertEquals(0x1234567890L, parsed.getNonce());
        assertTrue(parsed.getCertReq());

        byte[] hash = MessageDigest.getInstance("SHA-256").digest("document".getBytes());
        TimeStampReq bc = new TimeStampReq(new TimeStampRequestGenerator()
            .generate(TSPAlgorithms.SHA256, hash, BigInteger.valueOf(7)).getEncoded());
        assertArrayEquals(req.getMessageImprint().getEncoded(), bc.getMessageImprint().getEncoded());
        assertEquals(7, bc.getNonce());
        assertFalse(bc.getCertReq());
    }
}
