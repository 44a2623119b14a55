/* Stand-in for the vendor's com.lordara.provider.pkcs.pkcs5.PBKDF1 (not in this tree): PBKDF1 of
   RFC 8018 section 5.1, written from the project class that extends it. */
package com.lordara.provider.pkcs.pkcs5;

import java.security.InvalidParameterException;
import java.security.MessageDigest;

import com.lordara.cryptox.spec.PBEParameterSpec;

/**
 * PBKDF1: T1 = H(P || S), Ti = H(Ti-1), the key is the first dkLen bytes of Tc.
 */
public class PBKDF1 extends PBKDF {

    protected MessageDigest messageDigest;

    public PBKDF1(PBEKey key, PBEParameterSpec params, MessageDigest md, int dkLen) {
        setPassword(key);
        setSalt(params.getSalt());
        setIterationCount(params.getIterationCount());
        setDerivedKeyLength(dkLen);
        setMD(md);
    }

    /** The derived key length is the digest length. */
    public PBKDF1(PBEKey key, PBEParameterSpec params, MessageDigest md) {
        this(key, params, md, 0);
    }

    /** Sets the digest; a derived key length of 0 becomes the digest length. */
    protected void setMD(MessageDigest md) {
        messageDigest = md;
        if (dkLen == 0) {
            dkLen = md.getDigestLength();
        } else if (dkLen > md.getDigestLength()) {
            throw new InvalidParameterException("Derived key too long");
        }
    }

    public byte[] process() {
        messageDigest.update(password);
        byte[] t = messageDigest.digest(salt);
        for (int i = 1; i < iterationCount; i++) {
            t = messageDigest.digest(t);
        }
        byte[] dk = new byte[dkLen];
        System.arraycopy(t, 0, dk, 0, dkLen);
        return dk;
    }
}
