/* Stand-in for the vendor's com.lordara.cryptox.SecretKey (not in this tree): the JCE look-alike's
   secret key type, a javax.crypto.SecretKey with nothing more. */
package com.lordara.cryptox;

/**
 * A secret key of the cryptox layer.
 */
public interface SecretKey extends javax.crypto.SecretKey {
}
