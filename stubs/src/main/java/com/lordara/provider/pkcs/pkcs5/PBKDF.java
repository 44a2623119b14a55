/* Stand-in for the vendor's com.lordara.provider.pkcs.pkcs5.PBKDF (not in this tree): the base of
   password-based key derivation functions, written from the project classes that extend it. */
package com.lordara.provider.pkcs.pkcs5;

/**
 * A password-based key derivation function: password, salt, iteration count and derived key
 * length, then {@link #process()}.
 */
public abstract class PBKDF {

    protected byte[] password;
    protected byte[] salt;
    protected int iterationCount;
    protected int dkLen;

    /** Takes a copy of the key's password bytes. */
    public void setPassword(PBEKey key) {
        password = key.getEncoded();
    }

    public void setSalt(byte[] salt) {
        this.salt = salt.clone();
    }

    public void setIterationCount(int iterationCount) {
        this.iterationCount = iterationCount;
    }

    public void setDerivedKeyLength(int dkLen) {
        this.dkLen = dkLen;
    }

    /** Returns the derived key. */
    public abstract byte[] process();
}
