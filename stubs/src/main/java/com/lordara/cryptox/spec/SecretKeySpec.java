/* Stand-in for the vendor's com.lordara.cryptox.spec.SecretKeySpec (not in this tree): the
   javax.crypto.spec class under the cryptox name, also a cryptox SecretKey. */
package com.lordara.cryptox.spec;

import com.lordara.cryptox.SecretKey;

/**
 * Raw secret key bytes with their algorithm name.
 */
public class SecretKeySpec extends javax.crypto.spec.SecretKeySpec implements SecretKey {

    private static final long serialVersionUID = 1L;

    public SecretKeySpec(byte[] key, String algorithm) {
        super(key, algorithm);
    }
}
