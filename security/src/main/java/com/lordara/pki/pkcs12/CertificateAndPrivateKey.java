/*
 * Pairs a certificate with its private key; the constructor or set fills both fields at once, and
 * the getters hand back the same references.
 */
package com.lordara.pki.pkcs12;

import java.security.PrivateKey;
import java.security.cert.Certificate;

public class CertificateAndPrivateKey {
    Certificate cert;
    PrivateKey privkey;

    public CertificateAndPrivateKey(Certificate cert, PrivateKey privkey) {
        this.cert = cert;
        this.privkey = privkey;
    }

    /**
     * Both fields stay null until set runs.
     */
    public CertificateAndPrivateKey() {
    }

    public Certificate getCertificate() {
        return cert;
    }

    public PrivateKey getPrivateKey() {
        return privkey;
    }

    public void set(Certificate cert, PrivateKey privkey) {
        this.cert = cert;
        this.privkey = privkey;
    }
}
