/* Stand-in for the vendor's com.lordara.cryptox.spec.PBEKeySpec (not in this tree): the
   javax.crypto.spec class under the cryptox name. */
package com.lordara.cryptox.spec;

/**
 * A password for password-based encryption.
 */
public class PBEKeySpec extends javax.crypto.spec.PBEKeySpec {

    public PBEKeySpec(char[] password) {
        super(password);
    }
}
