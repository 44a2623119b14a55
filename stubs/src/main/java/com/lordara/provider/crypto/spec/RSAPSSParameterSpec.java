/* Stand-in for the vendor's com.lordara.provider.crypto.spec.RSAPSSParameterSpec (not in this
   tree): the fixed salt of the vendor's RSA-PSS signature. */
package com.lordara.provider.crypto.spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * The PSS salt.
 */
public class RSAPSSParameterSpec implements AlgorithmParameterSpec {

    private final byte[] salt;

    public RSAPSSParameterSpec(byte[] salt) {
        this.salt = salt.clone();
    }

    public byte[] getSalt() {
        return salt.clone();
    }
}
