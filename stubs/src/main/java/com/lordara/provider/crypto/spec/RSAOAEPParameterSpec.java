/* Stand-in for the vendor's com.lordara.provider.crypto.spec.RSAOAEPParameterSpec (not in this
   tree): RSA-OAEP parameters by the vendor's digest name, as the JDK's OAEPParameterSpec. */
package com.lordara.provider.crypto.spec;

import java.security.spec.MGF1ParameterSpec;

import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * OAEP with the given digest ("SHA1" when null) for both the hash and MGF1, and an optional label.
 */
public class RSAOAEPParameterSpec extends OAEPParameterSpec {

    public RSAOAEPParameterSpec(String hashAlg, byte[] label) {
        super(jdkName(hashAlg), "MGF1", new MGF1ParameterSpec(jdkName(hashAlg)),
                label == null ? PSource.PSpecified.DEFAULT : new PSource.PSpecified(label));
    }

    private static String jdkName(String hashAlg) {
        String name = hashAlg == null ? "SHA1" : hashAlg.toUpperCase();
        return name.startsWith("SHA") && !name.startsWith("SHA-") ? "SHA-" + name.substring(3) : name;
    }
}
