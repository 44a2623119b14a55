/* Stand-in for the vendor's com.lordara.cryptox.spec.PBEParameterSpec (not in this tree): the
   javax.crypto.spec class under the cryptox name. */
package com.lordara.cryptox.spec;

/**
 * Salt and iteration count of password-based encryption.
 */
public class PBEParameterSpec extends javax.crypto.spec.PBEParameterSpec {

    public PBEParameterSpec(byte[] salt, int iterationCount) {
        super(salt, iterationCount);
    }
}
