package com.lordara.pki.pkcs12;

import java.security.cert.Certificate;
import java.util.Date;

/**
 * Class for certificate and its creation date
 *
 */
public class CertificateEntry extends KeyStoreEntry
{
    private Certificate cert;

    public CertificateEntry(Certificate cert, Date creationDate)
    {
        this.cert = cert;
        this.date = creationDate;
    }

    public CertificateEntry()
    {
        this.cert = null;
        this.date = new Date();
    }

    public Date getCreationDate()
    {
        return date;
    }

    public void setCreationDate(Date date)
    {
        this.date = date;
    }

    public Certificate getCertificate()
    {
        return cert;
    }

    public void setCertificate(Certificate cert)
    {
        this.cert = cert;
    }
}
