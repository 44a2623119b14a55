package com.lordara.pki.pkcs12;

import java.security.cert.Certificate;
import java.util.Date;

/**
 *  A CertificateEntry represents a trusted certificate in a
 *  keystore.   The entry is used by the PKCS12 implementation of the
 *  keystore.
 *
 * A CertificateEntry is not an object of KeyStore.Entry.
 *
 */
public class CertificateEntry extends KeyStoreEntry {
    private Certificate cert;

    /**
     * returns the creation date of this entry.
     *
     * @return   the date the entry was added to the keystore.
     */
    @Override
    public Date getCreationDate() {
        return date;
    }

    /**
     * Both arguments are stored as given, and null is accepted for either.
     */
    public CertificateEntry(Certificate cert, Date creationDate) {
        this.cert = cert;
        this.date = creationDate;
    }

    public CertificateEntry() {
        cert = null;
        // The no-argument form stamps the entry with the current time and leaves the certificate
        // null until setCertificate is called.
        date = new Date();
    }

    public void setCreationDate(Date date) {
        this.date = date;
    }

    /**
     * returns the certificate held in this entry.
     *
     * @return   the stored certificate
     */
    public Certificate getCertificate() {
        return cert;
    }

    /**
     * sets the certificate held in this entry.
     *
     * @param    cert  the certificate
     */
    public void setCertificate(Certificate cert) {
        this.cert = cert;
    }
}
