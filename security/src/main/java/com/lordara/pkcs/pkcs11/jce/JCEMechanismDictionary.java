/*
 * Keeps static tables that map mechanism IDs to names, function flag bits and key-length ranges,
 * filled from properties resources. Each load adds to or replaces entries in the shared tables and
 * then rebuilds idlist from every name entry held so far; the lookups read these tables without
 * locking. A default resource is loaded once when the class initializes.
 */
package com.lordara.pkcs.pkcs11.jce;

import com.lordara.pkcs.pkcs11.PKCS11Constants;
import com.lordara.pkcs.pkcs11.data.CK_MECHANISM;
import com.lordara.pki.INISAFEPKI;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

public class JCEMechanismDictionary implements PKCS11Constants
{

    private static class KeyLen {

        public long min;
        public long max;


        public KeyLen(long min, long max) {
            this.min = min;
            this.max = max;
        }
    }
    private static Hashtable name2id = new Hashtable();
    private static Hashtable id2name = new Hashtable();
    private static Hashtable id2function = new Hashtable();
    private static Hashtable id2keylen = new Hashtable();
    /**
     * Rebuilt on each load from the id2name keys in Hashtable enumeration order, so callers get no
     * set ordering.
     */
    private static long[] idlist = null;


    static {
        try {
            loadDictionary("JCEMechanismDictionary.properties");
        } catch (Exception ex) {
            System.err.println("Failed to load default Mechanism Dictionary");
        }
    }


    public static void loadDictionary(String prop) throws Exception {
        loadDictionary(JCEMechanismDictionary.class, prop);
    }


    /**
     * The resource is found relative to provider; if it is missing nothing is read, but idlist is
     * still rebuilt from entries already loaded.
     */
    public static synchronized void loadDictionary(Class provider, String prop) throws Exception {

        InputStream is = provider.getResourceAsStream(prop);
        Properties dict = new Properties();

        if (is != null) {
            try {
                dict.load(is);
            } catch (Exception e) {
                throw e;
            } finally {
                if (is != null) {
                    is.close();
                }
            }
        }

        Enumeration e = dict.propertyNames();

        while (e.hasMoreElements()) {

            // Each key is a mechanism ID in hexadecimal, and a key that is not hex throws
            // NumberFormatException and ends the load; e.g. "1=RSA:EN:DE:<512,4096>" maps ID 1 to
            // RSA with the encrypt and decrypt bits and the range 512 to 4096.
            String id = (String) e.nextElement();
            String names = dict.getProperty(id);

            StringTokenizer st = new StringTokenizer(names, ":");


            if (st.hasMoreTokens()) {
                String name = st.nextToken();
                // "none" as the first token skips the whole entry, so no name, flags or range are
                // stored for that ID.
                if (name.equals("none")) {
                    continue;
                }
                id2name.put(Long.valueOf(id, 16), name);
                name2id.put(name, Long.valueOf(id, 16));
            }

            // An empty value stores function 0 for the ID but no name, so that ID is left out of
            // idlist.
            long functionality = 0x000L;

            while (st.hasMoreTokens()) {
                String name = st.nextToken();
                if (name.equals("EN")) {
                    functionality |= CKF_ENCRYPT;
                } else if (name.equals("DE")) {
                    functionality |= CKF_DECRYPT;
                } else if (name.equals("DI")) {
                    functionality |= CKF_DIGEST;
                } else if (name.equals("SI")) {
                    functionality |= CKF_SIGN;
                } else if (name.equals("SR")) {
                    functionality |= 0x1000L;
                } else if (name.equals("VE")) {
                    functionality |= CKF_VERIFY;
                } else if (name.equals("VR")) {
                    functionality |= 0x4000L;
                } else if (name.equals("GE")) {
                    functionality |= 0x8000L;
                } else if (name.equals("GK")) {
                    functionality |= 0x10000L;
                } else if (name.equals("WR")) {
                    functionality |= 0x20000L;
                } else if (name.equals("UW")) {
                    functionality |= 0x40000L;
                } else if (name.equals("DR")) {
                    functionality |= 0x80000L;
                } else if (name.charAt(0) == '<') {
                    int idx = name.indexOf(',');
                    if (idx > 0) {
                        long min = Long.parseLong(name.substring(1, idx));
                        long max = Long.parseLong(name.substring(idx + 1, name.indexOf('>')));
                        id2keylen.put(Long.valueOf(id, 16), new KeyLen(min, max));
                    }
                }
            }
            id2function.put(Long.valueOf(id, 16), new Long(functionality));
        }

        int idx = 0;
        e = id2name.keys();

        idlist = new long[id2name.size()];
        for (; e.hasMoreElements();) {
            idlist[idx++] = ((Long) e.nextElement()).longValue();
        }
    }

    public static long getMinKey(long mid) {
        // With no range stored this returns -1, and a debug line is printed when the shared print
        // switch is on; getMaxKey does the same.
        KeyLen keylen = (KeyLen) id2keylen.get(new Long(mid));

        if (keylen == null) {
            if (INISAFEPKI.getInstance().isPrint) {
                System.out.println("getMinKey:" + mid);
            }
            return -1L;
        }
        return keylen.min;
    }

    public static long getMaxKey(long mid) {
        KeyLen keylen = (KeyLen) id2keylen.get(new Long(mid));

        if (keylen == null) {
            if (INISAFEPKI.getInstance().isPrint) {
                System.out.println("getMaxKey:" + mid);
            }
            return -1L;
        }
        return keylen.max;
    }

    public static long[] getIDList() {
        return idlist;
    }

    public static String getNamebyMechanism(CK_MECHANISM mech) {
        return getNamebyID(mech.type);
    }

    public static String getNamebyID(long mid) {
        return (String) id2name.get(new Long(mid));
    }

    /**
     * An unknown ID returns -1.
     */
    public static long getFunctionality(long mid) {
        Long l = (Long) id2function.get(new Long(mid));
        if (l == null) {
            return -1L;
        }
        return l.longValue();
    }

    public static boolean hasFunctionality(long mid, long flags) {
        // Because -1 has all bits set, an unknown ID makes any non-zero flags test true; flags of
        // 0 always give false.
        return (getFunctionality(mid) & flags) != 0L;
    }

    public static void load() {
    }
}
