/* Stand-in for the vendor's com.lordara.asn1.useful package (not in this tree): IssuerAndSerialNumber. */
package com.lordara.asn1.useful;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.DERDecoder;

/** IssuerAndSerialNumber ::= SEQUENCE { issuer Name, serialNumber INTEGER }. */
public class IssuerAndSerialNumber implements ASN1Type {
    private Name issuer = new Name();
    private BigInteger serial;

    public IssuerAndSerialNumber() {
    }

    /** Takes the issuer and serial number of the certificate. */
    public void set(X509Certificate cert) {
        Name n = new Name();
        try {
            n.decode(new DERDecoder(cert.getIssuerX500Principal().getEncoded()));
        } catch (ASN1Exception e) {
            throw new IllegalArgumentException("bad issuer name", e);
        }
        issuer = n;
        serial = cert.getSerialNumber();
    }

    /** The issuer. */
    public Name getName() {
        return issuer;
    }

    public BigInteger getSerialNumber() {
        return serial;
    }

    public void encode(ASN1Encoder enc) throws ASN1Exception {
        int id = enc.encodeSequence();
        issuer.encode(enc);
        enc.encodeInteger(serial);
        enc.endOf(id);
    }

    public void decode(ASN1Decoder dec) throws ASN1Exception {
        int id = dec.decodeSequence();
        Name n = new Name();
        n.decode(dec);
        issuer = n;
        serial = dec.decodeInteger();
        dec.endOf(id);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof IssuerAndSerialNumber)) {
            return false;
        }
        IssuerAndSerialNumber i = (IssuerAndSerialNumber) o;
        return issuer.equals(i.issuer) && java.util.Objects.equals(serial, i.serial);
    }

    @Override
    public int hashCode() {
        return issuer.hashCode() ^ java.util.Objects.hashCode(serial);
    }
}
