/* Stand-in for the vendor's com.lordara.provider.pkcs.pkcs5.PBEKey (not in this tree): a password
   key as the Lordara provider's secret key factories make it, written from its callers. */
package com.lordara.provider.pkcs.pkcs5;

import java.util.Arrays;

import com.lordara.cryptox.SecretKey;

/**
 * A password as a key. The encoded form is the password bytes the key derivation uses: UTF-8, or
 * for a PKCS #12 password the BMPString plus two zero bytes.
 */
public class PBEKey implements SecretKey, javax.crypto.interfaces.PBEKey {

    private static final long serialVersionUID = 1L;

    private final char[] password;
    private final byte[] encoded;
    private final String algorithm;

    public PBEKey(char[] password, byte[] encoded, String algorithm) {
        this.password = password.clone();
        this.encoded = encoded.clone();
        this.algorithm = algorithm;
    }

    /** Wipes the password from this key. */
    public void zeroize() {
        Arrays.fill(password, '\0');
        Arrays.fill(encoded, (byte) 0);
    }

    public char[] getPassword() {
        return password.clone();
    }

    public byte[] getSalt() {
        return null;
    }

    public int getIterationCount() {
        return 0;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getFormat() {
        return "RAW";
    }

    public byte[] getEncoded() {
        return encoded.clone();
    }
}
