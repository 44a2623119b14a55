/* Stand-in for the vendor's com.lordara.asn1 package (not in this tree): the name <-> OID registry. */
package com.lordara.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Names of object identifiers. The names the library resolves are built in, as some are resolved
 * in static initializers before any load; more can be loaded from a properties resource
 * ({@code name=dotted.oid} per line).
 */
public final class OIDDictionary {
    private static final Map<String, String> OIDS = new HashMap<>();
    private static final Map<String, String> NAMES = new HashMap<>();

    static {
        String[] table = {
            // PKCS#9 attributes
            "contentType", "1.2.840.113549.1.9.3",
            "messageDigest", "1.2.840.113549.1.9.4",
            "signingTime", "1.2.840.113549.1.9.5",
            "challengePassword", "1.2.840.113549.1.9.7",
            "localKeyId", "1.2.840.113549.1.9.21",
            "x509Certificate", "1.2.840.113549.1.9.22.1",
            "x509CRL", "1.2.840.113549.1.9.23.1",
            "dateOfBirth", "1.3.6.1.5.5.7.9.1",
            // PKCS#12 bags
            "keyBag", "1.2.840.113549.1.12.10.1.1",
            "pkcs8ShroudedKeyBag", "1.2.840.113549.1.12.10.1.2",
            "certBag", "1.2.840.113549.1.12.10.1.3",
            "crlBag", "1.2.840.113549.1.12.10.1.4",
            "safeContentsBag", "1.2.840.113549.1.12.10.1.6",
            // PKCS#12 PBE
            "PBEWithSHAAnd3KeyTripleDES", "1.2.840.113549.1.12.1.3",
            "PBEWithSHAAnd2KeyTripleDES", "1.2.840.113549.1.12.1.4",
            "PBEWithSHAAnd128BitRC2", "1.2.840.113549.1.12.1.5",
            "PBEWithSHAAnd40BitRC2", "1.2.840.113549.1.12.1.6",
            // PKCS#5
            "PBKDF2", "1.2.840.113549.1.5.12",
            "PBMAC1", "1.2.840.113549.1.5.14",
            // digests and MACs
            "MD2", "1.2.840.113549.2.2",
            "MD5", "1.2.840.113549.2.5",
            "SHA1", "1.3.14.3.2.26",
            "SHA224", "2.16.840.1.101.3.4.2.4",
            "SHA256", "2.16.840.1.101.3.4.2.1",
            "SHA384", "2.16.840.1.101.3.4.2.2",
            "SHA512", "2.16.840.1.101.3.4.2.3",
            "HMACwithSHA1", "1.2.840.113549.2.7",
            // RSA and its signatures
            "RSA", "1.2.840.113549.1.1.1",
            "MD2withRSA", "1.2.840.113549.1.1.2",
            "MD5withRSA", "1.2.840.113549.1.1.4",
            "SHA1withRSA", "1.2.840.113549.1.1.5",
            "SHA256withRSA", "1.2.840.113549.1.1.11",
            "SHA384withRSA", "1.2.840.113549.1.1.12",
            "SHA512withRSA", "1.2.840.113549.1.1.13",
            "SHA224withRSA", "1.2.840.113549.1.1.14",
            // content encryption
            "SEED/CBC", "1.2.410.200004.1.4",
            "DESede/CBC", "1.2.840.113549.3.7",
            "AES128/CBC", "2.16.840.1.101.3.4.1.2",
            "AES192/CBC", "2.16.840.1.101.3.4.1.22",
            "AES256/CBC", "2.16.840.1.101.3.4.1.42",
        };
        for (int i = 0; i < table.length; i += 2) {
            put(table[i], table[i + 1]);
        }
    }

    private OIDDictionary() {
    }

    /**
     * Adds the {@code name=oid} pairs of a resource found next to {@code anchor}.
     *
     * @throws IOException when the resource is missing or unreadable
     */
    public static void loadDictionary(Class<?> anchor, String resource) throws IOException {
        Properties p = new Properties();
        try (InputStream in = anchor.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IOException("OID dictionary not found: " + resource);
            }
            p.load(in);
        }
        for (String name : p.stringPropertyNames()) {
            put(name, p.getProperty(name).trim());
        }
    }

    private static synchronized void put(String name, String oid) {
        OIDS.put(name, oid);
        NAMES.putIfAbsent(oid, name);
    }

    /** The dotted OID of a name, or null. */
    static synchronized String oidOf(String name) {
        return OIDS.get(name);
    }

    /** The name of a dotted OID, or null. */
    static synchronized String nameOf(String oid) {
        return NAMES.get(oid);
    }
}
