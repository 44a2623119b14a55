/* Stand-in for the vendor's com.lordara.provider.crypto.cipher.SeedKey (not in this tree): a raw
   SEED key. */
package com.lordara.provider.crypto.cipher;

import javax.crypto.spec.SecretKeySpec;

/**
 * A SEED key.
 */
public class SeedKey extends SecretKeySpec {

    private static final long serialVersionUID = 1L;

    public SeedKey(byte[] key) {
        super(key, "SEED");
    }
}
