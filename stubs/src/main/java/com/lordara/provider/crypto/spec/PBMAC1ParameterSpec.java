/* Stand-in for the vendor's com.lordara.provider.crypto.spec.PBMAC1ParameterSpec (not in this
   tree): the parameters of PBMAC1 (RFC 8018): PBKDF2 salt and count, MAC name and key length. */
package com.lordara.provider.crypto.spec;

import java.security.spec.AlgorithmParameterSpec;

import com.lordara.cryptox.spec.PBEParameterSpec;

/**
 * PBMAC1 parameters. The PBKDF2 PRF is HMACwithSHA1 when {@code prf} is null.
 */
public class PBMAC1ParameterSpec implements AlgorithmParameterSpec {

    private final PBEParameterSpec pbeParameter;
    private final String macAlgorithm;
    private final int keyLength;
    private final String prf;

    public PBMAC1ParameterSpec(PBEParameterSpec pbeParameter, String macAlgorithm, int keyLength,
            String prf) {
        this.pbeParameter = pbeParameter;
        this.macAlgorithm = macAlgorithm;
        this.keyLength = keyLength;
        this.prf = prf;
    }

    public PBEParameterSpec getPBEParameterSpec() {
        return pbeParameter;
    }

    public String getMacAlgorithm() {
        return macAlgorithm;
    }

    public int getKeyLength() {
        return keyLength;
    }

    public String getPRF() {
        return prf == null ? "HMACwithSHA1" : prf;
    }
}
