/* Stand-in for the vendor's com.lordara.cryptox.spec.IvParameterSpec (not in this tree): the
   javax.crypto.spec class under the cryptox name. */
package com.lordara.cryptox.spec;

/**
 * Initialisation vector.
 */
public class IvParameterSpec extends javax.crypto.spec.IvParameterSpec {

    public IvParameterSpec(byte[] iv) {
        super(iv);
    }
}
