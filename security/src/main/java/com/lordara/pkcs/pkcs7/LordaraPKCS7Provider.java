/*
 * Registers a java.security.Provider that, on construction, loads PKCS#7 OID names into
 * OIDDictionary from a properties resource beside this class.
 */
package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.OIDDictionary;
import com.lordara.pki.INISAFEPKI;

import java.security.Provider;
import java.security.Security;

public final class LordaraPKCS7Provider extends Provider {

    public static void addAsProvider() {
        // Position 2 makes it second in JCA preference order, and a provider already installed
        // under that name is not added again.
        Security.insertProviderAt(new LordaraPKCS7Provider(), 2);
    }

    public LordaraPKCS7Provider() {
        super("InitechPKCS7Provider", 2.0, "initial version");
        try {
            OIDDictionary.loadDictionary(LordaraPKCS7Provider.class, "PKCS7OIDS.properties");
        } catch (Exception exception) {
        }
    }


    public static void main(String[] args) {
        INISAFEPKI pki = INISAFEPKI.getInstance();

        if (pki.isPrint) {
            System.out.println("LordaraPKCS7Provider in classpath");
        }
    }

}
