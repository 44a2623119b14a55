/* Stand-in for the vendor's com.lordara.provider.crypto.spec.PBEKeySpec16 (not in this tree): a
   password whose key bytes are its BMPString form plus two zero bytes (PKCS #12, RFC 7292 B.1). */
package com.lordara.provider.crypto.spec;

import com.lordara.cryptox.spec.PBEKeySpec;

/**
 * A PKCS #12 password.
 */
public class PBEKeySpec16 extends PBEKeySpec {

    public PBEKeySpec16(char[] password) {
        super(password);
    }
}
