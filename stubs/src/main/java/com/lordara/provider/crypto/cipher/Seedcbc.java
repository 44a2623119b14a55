/* Stand-in for the vendor's com.lordara.provider.crypto.cipher.Seedcbc (not in this tree): the SEED
   CBC CipherSpi the project's PEOBEWithSHA1AndSeedcbc extends; BouncyCastle's SEED does the work. */
package com.lordara.provider.crypto.cipher;

import org.bouncycastle.jcajce.provider.symmetric.SEED;

/**
 * SEED in CBC mode (PKCS5Padding unless set otherwise).
 */
public class Seedcbc extends SEED.CBC {
}
