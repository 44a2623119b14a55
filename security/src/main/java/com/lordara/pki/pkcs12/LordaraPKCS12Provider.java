package com.lordara.pki.pkcs12;

import com.lordara.asn1.OIDDictionary;
import com.lordara.pki.INISAFEPKI;

import java.security.Provider;
import java.security.Security;

/**
 * LordaraPKCS12Provider is a concrete implementation of the java security
 * provider, This is a major entry point for the pkcs12 library which provides
 * the pkcs12 keystore.
 *
 */

public final class LordaraPKCS12Provider extends Provider {
    /**
     * static and final representation for INITECHPKCS12 provider
     */
    public static final String NAME = "InitechPKCS12Provider";

    public static void addAsProvider() {
        // Position 1 gives this provider top preference, so lookups naming no provider get this
        // PKCS12 first; if one with this name is already installed, nothing changes.
        Security.insertProviderAt(new LordaraPKCS12Provider(), 1);
    }

    /**
     * creates the provider, loads the PKCS12 OID dictionary and
     * registers the keystore implementation.
     */
    public LordaraPKCS12Provider() {
        super(NAME, 2.0, "initial version");
        // A failed dictionary load is ignored, so construction and registration still go ahead.
        try {
            OIDDictionary.loadDictionary(LordaraPKCS12Provider.class,
                                         "PKCS12OIDS.properties");

        } catch (Exception e) {
            // the provider is still registered without the dictionary
        }
        puts();
    }

    private void puts() {

        // The class is named by string and loaded only on lookup, so renaming it breaks KeyStore
        // lookups.
        put("KeyStore.PKCS12",
            "com.lordara.pki.pkcs12.PKCS12KeyStore");
    } // end puts()


    /**
     * prints some orientation information for user.
     * @param args
     */
    public static void main(String[] args)
    {
        if(INISAFEPKI.getInstance().isPrint)
            System.out.println("LordaraPKCS12Provider in classpath");
    }
}
