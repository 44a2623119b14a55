/* Stand-in for the vendor's com.lordara.provider.AutoJCE (not in this tree): converts JCE objects
   to their cryptox counterparts. */
package com.lordara.provider;

import com.lordara.cryptox.spec.PBEParameterSpec;

/**
 * JCE to cryptox conversion.
 */
public class AutoJCE {

    /** A javax.crypto.spec.PBEParameterSpec becomes a cryptox one; anything else is returned as is. */
    public static Object toJCEX(Object o) {
        if (o instanceof javax.crypto.spec.PBEParameterSpec && !(o instanceof PBEParameterSpec)) {
            javax.crypto.spec.PBEParameterSpec p = (javax.crypto.spec.PBEParameterSpec) o;
            return new PBEParameterSpec(p.getSalt(), p.getIterationCount());
        }
        return o;
    }
}
