/*
 * Converts PKCS#12 bag values to and from DER bytes, choosing the structure by comparing the bag
 * type OID with five constants. encodeBag takes a private key info, encrypted key info,
 * certificate, CRL or SafeContents and returns its encoding, and decodeBag turns those bytes back
 * into the matching object. Certificates and CRLs are wrapped in a SEQUENCE that holds a type OID
 * and an explicit [0] OCTET STRING with the inner encoding. Any failure is printed and rethrown as
 * PKCS12Exception, and a bag OID that matches none of the constants gives null.
 */
package com.lordara.pki.pkcs12;

import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.ASN1Tag;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.DEREncoder;
import com.lordara.pkcs.pkcs8.EncryptedPrivateKeyInfo;
import com.lordara.pkcs.pkcs8.PrivateKeyInfo;
import com.lordara.x509.X509CRLImpl;
import com.lordara.x509.X509CertImpl;

import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

/**
 *   BagFactory implements a factory pattern for generating bags which are
 *   contained in a pkcs12 store.  The generated objects are CRL,
 *   Certificate, PrivateKeyInfo, EncryptedPrivateKey info.
 *
 */
public class BagFactory {

    /**
     * Bag type identifiers built from symbolic names; encodeBag and decodeBag pick their branch by
     * equals against these, so a caller must pass an OID that compares equal to one of them.
     */
    public static final ASN1OID keyBag =
        new ASN1OID("keyBag");

    public static final ASN1OID pkcs8ShroudedKeyBag =
        new ASN1OID("pkcs8ShroudedKeyBag");

    public static final ASN1OID certBag =
        new ASN1OID("certBag");

    public static final ASN1OID crlBag =
        new ASN1OID("crlBag");

    public static final ASN1OID safeContentBag =
        new ASN1OID("safeContentsBag");

    /**
     * bagValue must be of the class that bagId implies; a mismatch raises ClassCastException
     * inside the try and surfaces as PKCS12Exception.
     */
    public static byte[] encodeBag(ASN1OID bagId, Object bagValue)
        throws PKCS12Exception{

        try {
            if (bagId.equals(BagFactory.keyBag)) {
                DEREncoder enc = new DEREncoder();
                PrivateKeyInfo pki = (PrivateKeyInfo)bagValue;
                pki.encode(enc);
                return enc.toByteArray();
            } // end if keyBag

            else if (bagId.equals(BagFactory.pkcs8ShroudedKeyBag)) {
                DEREncoder enc = new DEREncoder();
                EncryptedPrivateKeyInfo epki =
                    (EncryptedPrivateKeyInfo)bagValue;
                epki.encode(enc);
                return enc.toByteArray();
            } // end if pkcs8ShroudedKeyBag
            else if (bagId.equals(BagFactory.certBag)) {
                Certificate cert = (Certificate) bagValue;
                DEREncoder enc = new DEREncoder();

                int id = enc.encodeSequence();
                // Only an X509Certificate gets a type OID and payload; any other Certificate
                // yields an empty SEQUENCE.
                if (cert instanceof X509Certificate) {
                    enc.encodeObjectIdentifier("x509Certificate");

                    // The OCTET STRING sits inside an explicit [0] tag, so endOf(exp) has to run
                    // before endOf(id).
                    int exp =
                        enc.encodeExplicit(ASN1Tag.makeExplicitTag(0));
                    enc.encodeOctetString(cert.getEncoded());
                    enc.endOf(exp);
                } // endif cert instanceof X509Certificate
                enc.endOf(id);
                return enc.toByteArray();
            } // end if certBag
            else if (bagId.equals(BagFactory.crlBag)) {
                CRL crl = (CRL) bagValue;
                DEREncoder enc = new DEREncoder();

                int id = enc.encodeSequence();
                // Same layout as the certificate case; a CRL that is not an X509CRL yields an
                // empty SEQUENCE.
                if (crl instanceof X509CRL) {
                    enc.encodeObjectIdentifier("x509CRL");

                    int exp =
                        enc.encodeExplicit(ASN1Tag.makeExplicitTag(0));
                    enc.encodeOctetString(((X509CRL)crl).getEncoded());
                    enc.endOf(exp);
                } // endif crl instanceof X509CRL
                enc.endOf(id);
                return enc.toByteArray();
            } // end if crlBag

            else if (bagId.equals(BagFactory.safeContentBag)) {
                SafeContents safe = (SafeContents)bagValue;
                DEREncoder enc = new DEREncoder();
                safe.encode(enc);
                return enc.toByteArray();
            } // end if safeContentBag

        } catch (Exception e) {
            // Checked and runtime failures, including the casts above, all reach the caller as
            // PKCS12Exception with the original message.
            e.printStackTrace();
            throw new PKCS12Exception(e.toString());
        }
        // Reached only when bagId matches none of the five constants.
        return null;
    } // end encodeBag


    /**
     * Mirror of encodeBag: bagValue must hold the DER structure that encodeBag writes for the same
     * bagId.
     */
    public static Object decodeBag(ASN1OID bagId, byte[] bagValue)
        throws PKCS12Exception{

        try {
            if (bagId.equals(BagFactory.keyBag)) {

                DERDecoder dec = new DERDecoder(bagValue);
                PrivateKeyInfo pki =
                    new PrivateKeyInfo();
                pki.decode(dec);
                return pki;
            } // end if keyBag
            else if (bagId.equals(BagFactory.pkcs8ShroudedKeyBag)) {
                DERDecoder dec = new DERDecoder(bagValue);
                EncryptedPrivateKeyInfo epki = new EncryptedPrivateKeyInfo();
                epki.decode(dec);
                return epki;
            } // end if pkcs8ShroudedKeyBag
            else if (bagId.equals(BagFactory.certBag)) {
                DERDecoder dec = new DERDecoder(bagValue);

                // Reads the SEQUENCE, type OID and explicit [0] wrapper in the order encodeBag
                // wrote them; the inner certificate bytes get their own decoder, so the outer one
                // can close the explicit tag before the certificate is parsed.
                int id = dec.decodeSequence();
                ASN1OID oid = dec.decodeObjectIdentifier();
                int expId = dec.decodeExplicit(ASN1Tag.makeExplicitTag(0));
                byte[] certBytes = dec.decodeOctetString();
                DERDecoder certDecoder = new DERDecoder(certBytes);
                dec.endOf(expId);
                Certificate cert = null;
                // For a type OID other than x509Certificate the bag decodes without error and null
                // is returned.
                if (oid.getName().equals("x509Certificate")) {

                    X509CertImpl xcert = new X509CertImpl();
                xcert.decode(certDecoder);
                cert =  xcert;
                } // endif oid says x509certificate
                dec.endOf(id);
                return cert;
            } // end if certBag
            else if (bagId.equals(BagFactory.crlBag)) {

                DERDecoder dec = new DERDecoder(bagValue);

                int id = dec.decodeSequence();
                ASN1OID oid = dec.decodeObjectIdentifier();
                int expId = dec.decodeExplicit(ASN1Tag.makeExplicitTag(0));
                // As with certificates, the CRL bytes get a separate decoder before the outer
                // explicit tag is closed.
                DERDecoder crlDecoder = new DERDecoder(dec.decodeOctetString());
                dec.endOf(expId);
                CRL crl = null;
                if (oid.getName().equals("x509CRL")) {
                    crl = new X509CRLImpl();
                    ((X509CRLImpl)crl).decode(crlDecoder);
                } // endif oid says x509CRL
                dec.endOf(id);
                return crl;
            } // end if crlBag
            else if (bagId.equals(BagFactory.safeContentBag)) {

                // The whole bagValue is passed to SafeContents.decode with no wrapper, matching
                // how encodeBag writes it.
                DERDecoder dec = new DERDecoder(bagValue);
                SafeContents sc = new SafeContents();
                sc.decode(dec);
                return sc;
            } // end if safeContentBag
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new PKCS12Exception(e.toString());
        }
        // Returned when bagId is none of the five known bag types.
        return null;
    } // end decodeBag
}
