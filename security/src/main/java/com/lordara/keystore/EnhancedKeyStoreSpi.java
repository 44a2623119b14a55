package com.lordara.keystore;

/**
 * The base of the enhanced key stores (LordaraKeyStore): private keys with
 * their certificate chains, trusted certificates and secret keys, found by
 * alias, by issuer and serial number or by key identifier, with extensions
 * and a MAC over the whole store. The API is the public methods of
 * LordaraKeyStore; nothing calls them through this type.
 */
public abstract class EnhancedKeyStoreSpi {
}
