/* Stand-in for the vendor's com.lordara.cryptox.spec.PEOBEParameterSpec (not in this tree): the
   parameters of the vendor's PEOBE private-key encryption, written from its callers. */
package com.lordara.cryptox.spec;

/**
 * PEOBE parameters: the object-name identifier (used as salt), the iteration count, the object
 * name and the key-factor IDs.
 */
public class PEOBEParameterSpec extends PBEParameterSpec {

    private final String objectName;
    private final String[] keyFactorIDs;

    public PEOBEParameterSpec(byte[] objectNameIdentifier, int iterationCount, String objectName,
            String[] keyFactorIDs) {
        super(objectNameIdentifier, iterationCount);
        this.objectName = objectName;
        this.keyFactorIDs = keyFactorIDs == null ? null : keyFactorIDs.clone();
    }

    public String getObjectName() {
        return objectName;
    }

    public String[] getKeyFactorIDs() {
        return keyFactorIDs == null ? null : keyFactorIDs.clone();
    }
}
