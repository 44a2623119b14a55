/* Stand-in for the vendor's com.lordara.provider.crypto.spec.NonHashedSignatureSpec (not in this
   tree): tells Signature "RSA" of the Lordara provider, or RSAPSSSignature, that its input is
   already a digest. */
package com.lordara.provider.crypto.spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * The name of the digest algorithm that made the signature input ("SHA1", "SHA256", ...).
 */
public class NonHashedSignatureSpec implements AlgorithmParameterSpec {

    private final String digestName;

    public NonHashedSignatureSpec(String digestName) {
        this.digestName = digestName;
    }

    public String getDigestName() {
        return digestName;
    }
}
