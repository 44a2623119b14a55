package com.lordara.pkcs.pkcs7;

/**
 * Decides which signer certificates are trusted; handed to
 * SignedAndEnvelopedData.openAndVerify, which does not use it.
 */
public interface PKCS7TrustManager {
}
