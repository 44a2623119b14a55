package com.lordara.pki.pkcs10;

import com.lordara.asn1.ASN1BitString;
import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Tag;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.ASN1Object;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.Attribute;
import com.lordara.asn1.useful.Attributes;
import com.lordara.asn1.useful.Name;
import com.lordara.asn1.useful.PublicKeyInfo;
import com.lordara.provider.crypto.LordaraProvider;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Enumeration;

/**
 * A Certification Request as defined in PKCS#10. <p>
 * CertificationRequest ::= SEQUENCE {
 * certificationCertInfo CertificationCertInfo,
 * signatureAlgorithm AlgorithmID,
 * signature BIT STRING }
 * <p>
 * CertificationCertInfo ::= SEQUENCE {
 * version Version,
 * subject Name,
 * subjectPublicKeyInfo SubjectPublicKeyInfo,
 * attributes [0] IMPLICIT Attributes }
 * <p>
 * Attributes ::= SET OF Attribute <P>
 *
 * @see com.lordara.asn1.useful.AlgorithmID
 * @see com.lordara.asn1.useful.Name
 * @see com.lordara.asn1.useful.PublicKeyInfo
 * @see com.lordara.asn1.useful.ASN1Object
 */

public class CertificationRequest extends ASN1Object {

    private int version = 0;
    private Name subject = new Name();
    private PublicKeyInfo pubKeyInfo = new PublicKeyInfo();
    private Attributes attrs = new Attributes();

    private byte[] tbsEncoded;
    private boolean tbsModified = true;
    private AlgorithmID algorithm = new AlgorithmID();
    private ASN1BitString signature = new ASN1BitString();

    /**
     * Constructs a CertificationRequest object.
     */
    public CertificationRequest() {
    }

    /**
     * Constructs a CertificationRequest from DER encoded data. <p>
     *
     * @param data the DER encoded data for the CertificationRequest data.
     * @throws ASN1Exception the data does not contain a valid
     *                       CertificationRequest.
     */
    public CertificationRequest(byte[] data) throws ASN1Exception {
        this();

        try {
            DERDecoder dec = new DERDecoder(data);
            decode(dec);

            encoded = (byte[]) data.clone();
            modified = false;
        } catch (ASN1Exception e) {
            throw e;
        }
    }

    /**
     * A reference to a Byte[] containing the encoded form of this object.
     * A new encoding is retrieved if the current encoding is null or the
     * current object has been modified.
     */
    public byte[] getEncoded() throws ASN1Exception {
        if (tbsModified || modified || encoded == null) {
            super.getEncoded();
        }
        return encoded;
    }

    /**
     * Retrieves the encoding for the "To Be Signed" info.
     *
     * @return DER encoded data as a byte array or null if there was an error.
     */
    public byte[] getTBSInfo() {
        try {
            return encodeTBSInfo();
        } catch (ASN1Exception ae) {
            return null;
        }
    }


    private byte[] encodeTBSInfo() throws ASN1Exception {
        if (!tbsModified && tbsEncoded != null)
            return tbsEncoded;

        DEREncoder enc = new DEREncoder();

        // CertificationRequest"Info"
        int id = enc.encodeSequence(); // sequence of certificationcertinfo
        enc.encodeInteger(version);
        subject.encode(enc);
        enc.encodeAny(pubKeyInfo.getEncoded());
        enc.nextIsImplicit(ASN1Tag.makeContextTag(0));
        attrs.encode(enc);

        enc.endOf(id);

        tbsEncoded = enc.toByteArray();
        enc.finish();
        tbsModified = false;
        return tbsEncoded;
    }

    /**
     * Encodes this request with the given encoder.
     *
     * @throws ASN1Exception if encoding fails
     */
    public void encode(ASN1Encoder enc) throws ASN1Exception {
        int id = enc.encodeSequence(); // sequence of certificationrequest

        enc.encodeAny(encodeTBSInfo());
        algorithm.encode(enc);
        enc.encodeBitString(signature);

        enc.endOf(id);
    }

    private void decodeTBSInfo(byte[] b) throws ASN1Exception {
        DERDecoder dec = new DERDecoder(b);

        int seq = dec.decodeSequence();
        version = dec.decodeIntegerAsInt();
        subject.decode(dec);
        pubKeyInfo.decode(dec);

        attrs.clear();
        dec.nextIsImplicit(ASN1Tag.makeContextTag(0));
        attrs.decode(dec);

        dec.endOf(seq);
    }

    /**
     * Decodes this request from the given decoder.
     *
     * @throws ASN1Exception if decoding fails
     */
    public void decode(ASN1Decoder dec) throws ASN1Exception {
        int id = dec.decodeSequence();
        tbsEncoded = (byte[]) dec.decodeAnyAsByteArray();
        tbsModified = false;
        decodeTBSInfo(tbsEncoded);

        algorithm.decode(dec);
        signature = dec.decodeBitString();

        dec.endOf(id);
    }

    /**
     * Sets associated signature algorithm ID.
     *
     * @param ai signature AlogrithmID value
     */
    public void setSignatureAlgorithm(AlgorithmID ai) {
        modified = true;
        algorithm = (AlgorithmID) ai.clone();
    }

    /**
     * Sets signature data.
     *
     * @param sig signature data
     */
    public void setSignature(byte[] sig) {
        modified = true;
        signature.setByteArray(sig);
    }

    /**
     * Retrieves signature AlgorithmID.
     *
     * @return signature AlgorithmID
     */
    public AlgorithmID getSignatureAlgorithm() {
        return algorithm;
    }

    /**
     * Retrieves signature data.
     *
     * @return signature data
     */
    public byte[] getSignature() {
        return signature.getAsByteArray();
    }

    /**
     * Sets public key to the specified PublicKeyInfo object.
     *
     * @param pkey the PublicKeyInfo object representing this request's
     *             public key.
     */
    public void setPublicKey(PublicKey pkey) throws InvalidKeyException {
        tbsModified = true;
        this.pubKeyInfo.setPublicKey(pkey);
    }

    /**
     * Retrieves the PublicKey of this request.
     *
     * @return the requested public Key or null.
     */
    public PublicKey getPublicKey() {
        try {
            return pubKeyInfo.getPublicKey();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Retrieves SubjectKeyIdentifier of this request.
     *
     * @return the subject key identifier
     */
    public byte[] getPublicKeyAsIdentifier() {
        return pubKeyInfo.getPublicKeyAsIdentifier();
    }

    /**
     * Gets the Name of this request.
     *
     * @return the subject name of request.
     */
    public Name getSubject() {
        return subject;
    }

    /**
     * Sets the Subject Name of this request.
     *
     * @param name the subject name of request.
     */
    public void setSubject(Name name) {
        tbsModified = true;
        subject = name;
    }

    /**
     * Sets the Subject Name of this request.
     *
     * @param name the subject name of request.
     */
    public void setSubject(String name) {
        tbsModified = true;
        subject.set(name);
    }

    /**
     * Signs this request.
     *
     * @param key private key as a SigningKey.
     * @param sigalg AlgorithmID string for signing
     */
    public void sign(PrivateKey key, String sigalg)
            throws SignatureException, InvalidKeyException,
            NoSuchAlgorithmException {
        this.sign(key, sigalg, LordaraProvider.NAME);
    }

    /**
     * Signs this request.
     *
     * @param key private key as a SigningKey.
     * @param sigalg AlogrithmID string for signing
     * @param providername provider name for signing
     */
    public void sign(PrivateKey key, String sigalg, String providername)
            throws SignatureException, InvalidKeyException,
            NoSuchAlgorithmException {
        AlgorithmID ai = new AlgorithmID(sigalg);
        this.sign(key, ai, providername);
    }

    /**
     * Signs this request.
     *
     * @param key private key as a SigningKey.
     * @param ai signature algorithmid.
     */
    public void sign(PrivateKey key, AlgorithmID ai)
            throws SignatureException, InvalidKeyException,
            NoSuchAlgorithmException {
        this.sign(key, ai, LordaraProvider.NAME);
    }

    /**
     * Signs this request.
     *
     * @param key private key as a SigningKey.
     * @param ai signature algorithmid.
     * @param provider provider name for signing
     */
    public void sign(PrivateKey key, AlgorithmID ai, String provider)
            throws SignatureException, InvalidKeyException,
            NoSuchAlgorithmException {

        Signature sig = null;
        try {
            sig = Signature.getInstance(ai.getAlgName(), provider);
        } catch (NoSuchProviderException ex) {
            throw new SignatureException(ex.toString());
        }

        sig.initSign(key);
        try {
            sig.update(encodeTBSInfo());
        } catch (ASN1Exception ex) {
            throw new SignatureException(ex.toString());
        }

        signature.setByteArray(sig.sign());
        setSignatureAlgorithm(ai);
    }

    /**
     * Verifies PKCS#10 certification request signature using its public key.
     *
     * @return <b>true</b> iff <i>this</i> request signature matches its public
     * PublicKey, <b>false</b> otherwise.
     * @throws SignatureException if verification cannot be performed
     * @throws InvalidKeyException if the request has no usable public key
     */
    public boolean verify()
            throws SignatureException, InvalidKeyException {
        return verify(LordaraProvider.NAME);
    }

    /**
     * Verifies PKCS#10 certification request signature using its public key.
     *
     * @param provider for verifying
     * @return <b>true</b> iff <i>this</i> request signature matches its public
     * SigningKey, <b>false</b> otherwise.
     * @throws SignatureException
     * @throws InvalidKeyException
     */
    public boolean verify(String provider)
            throws SignatureException, InvalidKeyException {

        PublicKey pkey = getPublicKey();
        if (pkey == null) {
            throw new InvalidKeyException();
        }

        Signature sig = null;
        try {
            sig = Signature.getInstance(algorithm.getAlgName(), provider);
            sig.initVerify(pkey);
            sig.update(encodeTBSInfo());
            return sig.verify(signature.getAsByteArray());
        } catch (Exception ex) {
            throw new SignatureException(ex.toString());
        }
    }

    /**
     * Clears all the attributes.
     */
    public void clearAttributes() {
        tbsModified = true;
        attrs.clear();
    }

    /**
     * Adds an attribute.
     *
     * @param attr the attribute to add.
     */
    public void add(Attribute attr) {
        tbsModified = true;
        attrs.add(attr);
    }

    /**
     * Gets the Attribute with the given OID.
     *
     * @param oid the Attribute's OID.
     * @return the Attribute matching the given OID.
     */
    public Attribute getAttribute(String oid) {
        return attrs.get(oid);
    }

    /**
     * Gets the attributes of a request.
     *
     * @return the enumeration of this request's attributes
     */
    public Enumeration getAttributes() {
        return attrs.elements();
    }
}
