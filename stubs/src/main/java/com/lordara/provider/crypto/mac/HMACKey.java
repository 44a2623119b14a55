/* Stand-in for the vendor's com.lordara.provider.crypto.mac.HMACKey (not in this tree): a raw HMAC
   key. */
package com.lordara.provider.crypto.mac;

import javax.crypto.spec.SecretKeySpec;

/**
 * An HMAC key.
 */
public class HMACKey extends SecretKeySpec {

    private static final long serialVersionUID = 1L;

    public HMACKey(byte[] key) {
        super(key, "HMAC");
    }
}
