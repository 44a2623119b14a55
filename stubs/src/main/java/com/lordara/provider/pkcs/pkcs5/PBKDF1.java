/* Stand-in for the vendor's com.lordara.provider.pkcs.pkcs5.PBKDF1 (not in this tree): the base of
   the PBKDF1-style derivation (RFC 8018 section 5.1), written from the project class that extends it. */
package com.lordara.provider.pkcs.pkcs5;

import java.security.MessageDigest;

import com.lordara.cryptox.spec.PBEParameterSpec;

/**
 * PBKDF1 over a message digest: the constructors take password, salt, count and derived key
 * length, then hand the digest to the subclass's {@link #setMD(MessageDigest)}.
 */
public abstract class PBKDF1 extends PBKDF {

    protected MessageDigest messageDigest;

    public PBKDF1(PBEKey key, PBEParameterSpec params, MessageDigest md, int dkLen) {
        setPassword(key);
        setSalt(params.getSalt());
        setIterationCount(params.getIterationCount());
        setDerivedKeyLength(dkLen);
        setMD(md);
    }

    /** Leaves the derived key length 0 for {@link #setMD(MessageDigest)} to choose. */
    public PBKDF1(PBEKey key, PBEParameterSpec params, MessageDigest md) {
        this(key, params, md, 0);
    }

    /** Sets the digest, with the derived key length already set. */
    protected abstract void setMD(MessageDigest md);
}
