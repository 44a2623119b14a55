/* Stand-in for the vendor's com.lordara.cryptox.Mac (not in this tree): a thin wrapper over
   javax.crypto.Mac ("PBMAC1" is served by the Lordara provider). */
package com.lordara.cryptox;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * MAC of the cryptox layer.
 */
public class Mac {

    private final javax.crypto.Mac mac;

    private Mac(javax.crypto.Mac mac) {
        this.mac = mac;
    }

    public static Mac getInstance(String algorithm) throws NoSuchAlgorithmException {
        return new Mac(javax.crypto.Mac.getInstance(algorithm));
    }

    public void init(Key key, AlgorithmParameterSpec params)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        mac.init(key, params);
    }

    public byte[] doFinal(byte[] input) {
        return mac.doFinal(input);
    }
}
