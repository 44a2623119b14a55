/* Stand-in for the vendor's com.lordara.provider.pkcs.pkcs5.PBEKey (not in this tree): a password
   key as the Lordara provider's secret key factories make it, written from its callers. */
package com.lordara.provider.pkcs.pkcs5;

import java.util.Arrays;

import com.lordara.cryptox.SecretKey;

/**
 * A password as a key. The encoded form is the password bytes the key derivation uses: UTF-8, or
 * for a PKCS #12 password the BMPString plus two zero bytes.
 */
public class PBEKey implements SecretKey {

    private static final long serialVersionUID = 1L;

    private final byte[] encoded;

    public PBEKey(byte[] encoded) {
        this.encoded = encoded.clone();
    }

    /** Wipes the password from this key. */
    public void zeroize() {
        Arrays.fill(encoded, (byte) 0);
    }

    public String getAlgorithm() {
        return "PBE";
    }

    public String getFormat() {
        return "RAW";
    }

    public byte[] getEncoded() {
        return encoded.clone();
    }
}
