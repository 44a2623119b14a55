/*
 * Presents a KeyStore's entries as PKCS#11-style objects, each an attribute template stored under
 * a long handle in objectTable. init walks the keystore once and builds templates for
 * certificates, chain certificates and keys, handing out handles from counter starting at 1;
 * createObject later adds certificates to both the keystore and the table. The getters look
 * templates up by handle, and getObjectEnum lists the handles in use. init must run first, since
 * createObject writes to the keystore it stores.
 */
package com.lordara.pkcs.pkcs11.jce;

import com.lordara.pkcs.pkcs11.PKCS11Constants;
import com.lordara.pkcs.pkcs11.PKCS11Exception;
import com.lordara.pkcs.pkcs11.data.CK_ATTRIBUTE;
import com.lordara.pkcs.pkcs11.objects.PKCS11Object;
import com.lordara.pkcs.pkcs11.objects.PrivateKey;
import com.lordara.pkcs.pkcs11.objects.PublicKey;
import com.lordara.pkcs.pkcs11.objects.Storage;
import com.lordara.pki.util.Hex;
import com.lordara.x509.X509CertImpl;

import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class JCEObjectManager implements PKCS11Constants {
    /**
     * Maps a Long handle to a JCEPKCS11Object that also keeps the same handle.
     */
    private Hashtable objectTable;
    private KeyStore keyStore;
    private char[] pin;
    /**
     * Next handle to try; init uses it as is, while createObject wraps it to 1 and skips handles
     * already taken.
     */
    private long counter;

    private class JCEPKCS11Object {
        public long objectId;
        public CK_ATTRIBUTE[] tmpl;
        public String alias;

        public JCEPKCS11Object(long objectId, CK_ATTRIBUTE[] tmpl, String alias) {
            this.objectId = objectId;
            this.tmpl = tmpl;
            this.alias = alias;
        }

        /**
         * Returns the first attribute of the given type, or null when the template has none.
         */
        public CK_ATTRIBUTE getAttribute(long attribute) {
            for (int i = 0; i < tmpl.length; i++) {
                if (tmpl[i].type == attribute)
                    return tmpl[i];
            }
            return null;
        }
        public String toString() {
            return "objectID:" + Long.toString(objectId) + " alias:" + alias;
        }
    }

    public JCEObjectManager() {
        objectTable = new Hashtable();
        counter = 1L;
    }

    /**
     * Returns the stored template array itself, so writing into it changes the object; an unknown
     * handle gives null.
     */
    public CK_ATTRIBUTE[] getAttribute(long oid) {
        JCEPKCS11Object jpko = (JCEPKCS11Object) objectTable.get(new Long(oid));
        if (jpko != null)
            return jpko.tmpl;
        return null;
    }

    /**
     * The result has one slot per requested type in the same order, with null where the template
     * lacks that type; an unknown handle gives an empty array.
     */
    public CK_ATTRIBUTE[] getAttribute(long oid, long[] types) {
        JCEPKCS11Object jpko = (JCEPKCS11Object) objectTable.get(new Long(oid));
        Vector v = new Vector();
        if (jpko != null) {
            for (int i = 0; i < types.length; i++) {
                v.add(jpko.getAttribute(types[i]));
            }
        }
        CK_ATTRIBUTE[] ck_attribute = new CK_ATTRIBUTE[v.size()];
        return (CK_ATTRIBUTE[]) v.toArray(ck_attribute);
    }

    public String getAlias(long oid) {
        JCEPKCS11Object jpko = (JCEPKCS11Object) objectTable.get(new Long(oid));
        if (jpko != null)
            return jpko.alias;
        return null;
    }

    /**
     * objectTable is not cleared, so a second call adds handles after the current counter. Any
     * exception, including the checks below, is rethrown as a PKCS11Exception carrying its text.
     */
    public void init(KeyStore keyStore, char[] pin) throws PKCS11Exception {
        try {
            this.keyStore = keyStore;
            this.pin = pin;
            Enumeration aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = (String) aliases.nextElement();
                // A plain certificate entry becomes one public token object labelled with its
                // alias.
                if (keyStore.isCertificateEntry(alias)) {
                    Certificate cert = keyStore.getCertificate(alias);
                    Storage p11obj = (Storage) PKCS11Object.getInstance(cert);
                    if (p11obj == null)
                        throw new PKCS11Exception("Storage 객체 생성 중 에러 발생");
                    p11obj.setTokenObject(true);
                    p11obj.setPrivateObject(false);
                    p11obj.setLabel(alias);
                    p11obj.setModifiable(true);
                    CK_ATTRIBUTE[] attrs = PKCS11Object.getCkAttributes(p11obj);
                    objectTable.put(new Long(counter), new JCEPKCS11Object(counter, attrs, alias));
                    counter++;
                }
                else if (keyStore.isKeyEntry(alias)) {
                    Certificate[] certs = keyStore.getCertificateChain(alias);
                    // The first chain certificate gets this handle; the key below takes its
                    // subject and ID from that template so the key pairs with it.
                    int firstCertHandle = (int) counter;
                    if (certs != null) {
                        for (int i = 0; i < certs.length; i++) {
                            Storage p11obj = (Storage) PKCS11Object.getInstance(certs[i]);
                            if (p11obj == null)
                                throw new PKCS11Exception("p11obj is null");
                            p11obj.setTokenObject(true);
                            p11obj.setPrivateObject(false);
                            p11obj.setLabel(alias);
                            p11obj.setModifiable(true);
                            CK_ATTRIBUTE[] attrs = PKCS11Object.getCkAttributes(p11obj);
                            objectTable.put(new Long(counter), new JCEPKCS11Object(counter, attrs, alias));
                            counter++;
                        }
                    }
                    // The keystore pin is reused as the key password for every alias.
                    Key key = keyStore.getKey(alias, pin);
                    JCEPKCS11Object jpobj = (JCEPKCS11Object) objectTable.get(new Long(firstCertHandle));
                    // With no chain, nothing was stored at firstCertHandle, so a key entry without
                    // certificates ends init with this exception.
                    if (jpobj == null)
                        throw new PKCS11Exception("JCSPKCS11Object 객체 생성 중 에러 발생");
                    CK_ATTRIBUTE subj = jpobj.getAttribute(CKA_SUBJECT);
                    CK_ATTRIBUTE id = jpobj.getAttribute(CKA_ID);
                    if (id == null)
                        throw new PKCS11Exception("id is null");

                    com.lordara.pkcs.pkcs11.objects.Key p11obj = (com.lordara.pkcs.pkcs11.objects.Key) PKCS11Object.getInstance(key);
                    if (p11obj == null)
                        throw new PKCS11Exception("Key 객체 생성 중 에러 발생");
                    p11obj.setTokenObject(true);
                    p11obj.setPrivateObject(false);
                    p11obj.setLabel(alias);
                    p11obj.setModifiable(true);
                    // Copying the certificate's CKA_ID makes the key and its first certificate
                    // share one ID.
                    p11obj.setKeyID((byte[]) id.value);
                    // Start and end dates are both the time of this call.
                    p11obj.setStartDate(new Date());
                    p11obj.setEndDate(new Date());
                    p11obj.setCanDerive(false);
                    p11obj.setLocal(true);

                    // Only private and public keys get a subject and usage flags; any other key
                    // type keeps just the common settings above.
                    if (p11obj instanceof PrivateKey) {
                        PrivateKey privobj = (PrivateKey) p11obj;
                        if (subj == null)
                            throw new PKCS11Exception("subj is null");
                        privobj.setSubject((byte[]) subj.value);
                        // Sensitive is off and extractable on, with decrypt, sign, sign-recover
                        // and unwrap allowed.
                        privobj.setSensitive(false);
                        privobj.setSecondaryAuth(false);
                        privobj.setAuthPINFlags(0);
                        privobj.setDecrypt(true);
                        privobj.setSign(true);
                        privobj.setSignRecover(true);
                        privobj.setUnwrap(true);
                        privobj.setExtractable(true);
                        privobj.setAlwaysSensitive(false);
                        privobj.setNeverExtractable(false);
                    }
                    else if (p11obj instanceof PublicKey) {
                        PublicKey pubobj = (PublicKey) p11obj;
                        if (subj == null)
                            throw new PKCS11Exception("subj is null");
                        pubobj.setSubject((byte[]) subj.value);
                        pubobj.setEncrypt(true);
                        pubobj.setVerify(true);
                        pubobj.setVerifyRecover(true);
                        pubobj.setWrap(true);
                    }

                    CK_ATTRIBUTE[] attrs = PKCS11Object.getCkAttributes(p11obj);
                    // The key takes the handle right after its chain, e.g. a chain of two gives
                    // handles n and n+1 to the certificates and n+2 to the key.
                    objectTable.put(new Long(counter), new JCEPKCS11Object(counter, attrs, alias));
                    counter++;
                }
            }
        } catch (Exception ex) {
            throw new PKCS11Exception(ex.toString());
        }
    }

    /**
     * The first attribute must hold the object class as a Long, or the cast fails and a
     * PKCS11Exception is thrown. Only certificates are stored; a template of another class or
     * without CKA_VALUE returns -1 with nothing changed.
     */
    public synchronized long createObject(CK_ATTRIBUTE[] tmpl) throws PKCS11Exception
    {
        try {
            long classType = tmpl[0].getLong();
            if (classType == CKO_CERTIFICATE) {
                byte[] rawCert = null;
                for (int i = 0; i < tmpl.length; i++) {
                    if (tmpl[i].type == CKA_VALUE) {
                        rawCert = (byte[]) tmpl[i].value;
                        break;
                    }
                }
                if (rawCert == null)
                    return -1L;

                // Handles stay below Long.MAX_VALUE: reaching it restarts the search at 1.
                if (counter >= Long.MAX_VALUE)
                    counter = 1;
                // advance to the next unused object handle
                while(objectTable.get(new Long(counter)) != null) {
                    counter++;
                    if (counter >= Long.MAX_VALUE)
                        counter = 1;
                }
                // The alias is the hex dump of the certificate bytes, so adding the same
                // certificate again replaces its keystore entry while still getting a new handle.
                String alias = Hex.dumpHex(rawCert);
                X509CertImpl xcert = new X509CertImpl(rawCert);
                keyStore.setCertificateEntry(alias, xcert);
                // The caller's template array is stored as given, not copied.
                objectTable.put(new Long(counter), new JCEPKCS11Object(counter, tmpl, alias));
                long ret = counter;
                counter++;
                return ret;
            }
            else {
                return -1L;
            }
        } catch (Exception ex) {
            throw new PKCS11Exception(ex.toString());
        }
    }

    /**
     * Enumerates the Long handles currently in objectTable, in Hashtable order.
     */
    public Enumeration getObjectEnum() {
        return objectTable.keys();
    }
}
