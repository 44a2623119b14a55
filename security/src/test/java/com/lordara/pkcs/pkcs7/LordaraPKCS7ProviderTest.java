/*
 * Registers the PKCS#7 provider with addAsProvider and checks that it sits second in the JCA list
 * and maps OID names to numbers, then removes it so later tests see the old list.
 */
package com.lordara.pkcs.pkcs7;

import static org.junit.jupiter.api.Assertions.*;

import com.lordara.asn1.ASN1OID;

import java.security.Security;

import org.junit.jupiter.api.Test;

class LordaraPKCS7ProviderTest {

    /** The provider goes in at position 2 and loads the names of PKCS7OIDS.properties. */
    @Test
    void addsAsProviderAndLoadsOIDNames() {
        LordaraPKCS7Provider.addAsProvider();
        try {
            assertEquals("InitechPKCS7Provider", Security.getProviders()[1].getName());
            assertEquals("1.2.840.113549.1.7.4", new ASN1OID("signedAndEnvelopedData").get());
        } finally {
            Security.removeProvider("InitechPKCS7Provider");
        }
    }
}
