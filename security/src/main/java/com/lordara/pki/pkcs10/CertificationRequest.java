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
 * This is the implementation of a certification request.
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
public class CertificationRequest extends ASN1Object
{
    private int version = 0;    // version(1) Int

    private Name subject = new Name();  // subject(1) Name

    private PublicKeyInfo pubKeyInfo = new PublicKeyInfo(); // publicKeyInfo(1) PublicKeyInfo

    private Attributes attrs = new Attributes(); // attributes(0) implicitly [0] IMPLICIT Attributes

    /**
     * The cached DER of the CertificationRequestInfo, which is the exact bytes signed and
     * verified. tbsModified marks it stale. Only subject, public key and attribute changes set it.
     */
    private byte[] tbsEncoded;

    private boolean tbsModified = true;

    private AlgorithmID algorithm = new AlgorithmID(); // algorithm
    // AlgorithmID

    private ASN1BitString signature = new ASN1BitString(); //  signed hash    ASN1BitString

    /**
     * Constructs a new Certification Request.
     */
    public CertificationRequest()
    {
        super();
    }

    /**
     * Constructs a new Certification Request by parsing the supplied array.
     *
     * @param data the DER format of certificationRequest
     * @throws ASN1Exception
     */
    public CertificationRequest(byte[] data) throws ASN1Exception
    {
        this();
        DERDecoder dec = new DERDecoder(data);
        decode(dec);
        // The input is kept as the encoding, with modified false, so getEncoded returns these
        // bytes unchanged until something is set. The array is cloned, so later changes by the
        // caller do not alter it.
        encoded = data.clone();
        modified = false;
    }

    /**
     * Encodes this object, then, returns its encoded data.
     * <p>It encodes the object when the object is modified(changed). Otherwise, only returns the previous result.
     *
     * @return the encoded result
     * @throws ASN1Exception
     * @see com.lordara.asn1.useful.ASN1Object#getEncoded()
     */
    @Override
    public byte[] getEncoded() throws ASN1Exception {
        // The request is re-encoded when either the signed part or the algorithm or signature has
        // changed, or when nothing is cached yet.
        if (tbsModified || modified || this.encoded == null) {
            super.getEncoded();
        }
        return this.encoded;
    }

    /**
     * Returns the encoded TBS(To Be Signed) information of this object.
     *
     * @return the encoded result of TBS
     */
    public byte[] getTBSInfo() {
        // Encoding failures are swallowed, and null is returned instead.
        try {
            return encodeTBSInfo();
        }
        catch (ASN1Exception ignore) {}
        return null;
    }

    /**
     * Encodes the TBS information of the certification request part.
     *
     * @return the encoded result
     * @throws ASN1Exception
     */
    private byte[] encodeTBSInfo() throws ASN1Exception
    {
        // After decode, the cached bytes are the ones received. Verify therefore checks the
        // signature over the original encoding, even if re-encoding the parsed fields would give
        // different bytes.
        if (!tbsModified && tbsEncoded != null) return tbsEncoded;

        DEREncoder enc = new DEREncoder();
        // CertificationRequest"Info"
        int id = enc.encodeSequence();
        {
            enc.encodeInteger(version);
            subject.encode(enc);
            enc.encodeAny(pubKeyInfo.getEncoded());
            // The attributes are always written under [0], even when empty, because decodeTBSInfo
            // requires the field.
            enc.nextIsImplicit(ASN1Tag.makeContextTag(0));
            attrs.encode(enc);
        }
        enc.endOf(id);
        tbsEncoded = enc.toByteArray();
        enc.finish();
        tbsModified = false;
        return tbsEncoded;
    }

    /**
     * Encodes this object, then, appends it into the array of the specified encoder.
     *
     * @param enc the encoder
     * @throws ASN1Exception
     */
    public void encode(ASN1Encoder enc) throws ASN1Exception {
        int id = enc.encodeSequence();
        {
            // The cached TBS bytes are inserted as they are, so the encoded request holds exactly
            // the bytes that were signed.
            enc.encodeAny(encodeTBSInfo());
            algorithm.encode(enc);
            enc.encodeBitString(signature);
        }
        enc.endOf(id);
    }

    /**
     * Decodes the TBS(To Be Signed) data.
     *
     * @param b the encoded TBS data
     * @throws ASN1Exception
     */
    private void decodeTBSInfo(byte[] b) throws ASN1Exception {
        DERDecoder dec = new DERDecoder(b);
        int seq = dec.decodeSequence();
        {
            version = dec.decodeIntegerAsInt();
            subject.decode(dec);
            pubKeyInfo.decode(dec);
            // Cleared first so attributes from earlier contents do not remain. The [0] field is
            // read as mandatory here, so a request without it fails to decode.
            attrs.clear();
            dec.nextIsImplicit(ASN1Tag.makeContextTag(0));
            attrs.decode(dec);
        }
        dec.endOf(seq);
    }

    /**
     * Decodes the object from the specified decoder.
     *
     * @param dec the decoder
     * @throws ASN1Exception
     */
    public void decode(ASN1Decoder dec) throws ASN1Exception
    {
        int id = dec.decodeSequence();
        {
            // The raw TBS bytes are kept before they are parsed. Marking them current makes encode
            // and verify reuse them.
            tbsEncoded = dec.decodeAnyAsByteArray();
            tbsModified = false;
            decodeTBSInfo(tbsEncoded);
            algorithm.decode(dec);
            signature = dec.decodeBitString();
        }
        dec.endOf(id);
    }

    /**
     * Sets the signature algorithm information.
     *
     * @param ai signature alg-id
     */
    public void setSignatureAlgorithm(AlgorithmID ai)
    {
        // Only modified is set, not tbsModified: the algorithm and the signature lie outside the
        // signed part.
        modified = true;
        algorithm = (AlgorithmID) ai.clone();
    }

    /**
     * Sets a signature value.
     *
     * @param sig signature
     */
    public void setSignature(byte[] sig)
    {
        modified = true;
        signature.setByteArray(sig);
    }

    /**
     * Returns the signature algorithm information.
     *
     * @return signature-algid
     */
    public AlgorithmID getSignatureAlgorithm()
    {
        return algorithm;
    }

    /**
     * Returns the signature value.
     *
     * @return signed value
     */
    public byte[] getSignature()
    {
        return signature.getAsByteArray();
    }

    /**
     * Set the public key.
     *
     * @param pkey public key
     * @throws InvalidKeyException
     */
    public void setPublicKey(PublicKey pkey)
        throws InvalidKeyException
    {
        tbsModified = true;
        pubKeyInfo.setPublicKey(pkey);
    }

    /**
     * Gets the public key.
     * @return    PublicKey
     */
    public PublicKey getPublicKey()
    {
        try {
            return pubKeyInfo.getPublicKey();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Retrieves SubjectKeyIdentifier of this request.
     *
     * @return the subject key identifier
     */
    public byte[] getPublicKeyAsIdentifier()
    {
        return pubKeyInfo.getPublicKeyAsIdentifier();
    }

    /**
     * Returns the subject of this certification request.
     *
     * @return the subject
     */
    public Name getSubject()
    {
        return subject;
    }

    /**
     * Sets the subject of this certification request.
     *
     * @param name
     */
    public void setSubject(Name name)
    {
        tbsModified = true;
        // The caller's Name is stored, not copied. Later changes to it, or to the Name returned by
        // getSubject, do not set tbsModified and leave the cached encoding stale.
        subject = name;
    }

    /**
     * Sets the Subject Name of this request.
     *
     * @param name the subject name of request.
     */
    public void setSubject(String name)
    {
        tbsModified = true;
        // The current Name is changed in place. This may be an object the caller passed to
        // setSubject(Name).
        subject.set(name);
    }

    /**
     * Generates the signature with the private key and the signature algorithm.
     *
     * @param key
     * @param algorithmName
     * @throws SignatureException
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     */
    public void sign(PrivateKey key, String algorithmName)
        throws SignatureException, InvalidKeyException,
               NoSuchAlgorithmException
    {
        sign(key, algorithmName, LordaraProvider.NAME);
    }

    /**
     * Generates the signature with the private key, the signature algorithm, provider.
     *
     * @param key
     * @param algorithmName
     * @param providerName
     * @throws SignatureException
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     */
    public void sign(PrivateKey key, String algorithmName, String providerName)
        throws SignatureException, InvalidKeyException,
               NoSuchAlgorithmException
    {
        sign(key, new AlgorithmID(algorithmName), providerName);
    }

    /**
     * Generates the signature with the private key and the signature alg-id.
     *
     * @param key
     * @param ai
     * @throws SignatureException
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     */
    public void sign(PrivateKey key, AlgorithmID ai)
        throws SignatureException, InvalidKeyException,
               NoSuchAlgorithmException
    {
        sign(key, ai, LordaraProvider.NAME);
    }

    /**
     * Generates the signature with the private key, the signature alg-id and the provider.
     *
     * @param key   private key
     * @param ai    signature alg-id
     * @param provider provider which is used to generate signature
     * @throws SignatureException
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     */
    public void sign(PrivateKey key, AlgorithmID ai, String provider)
        throws SignatureException, InvalidKeyException,
               NoSuchAlgorithmException
    {
        Signature sig = null;
        try {
            // Wrapped because this method does not declare NoSuchProviderException.
            sig = Signature.getInstance(ai.getAlgName(), provider);
        } catch (NoSuchProviderException ex) {
            throw new SignatureException(ex.toString());
        }
        sig.initSign(key);
        try {
            // Signs the cached TBS DER when it is current, so a decoded request is signed over its
            // received bytes.
            sig.update(encodeTBSInfo());
        } catch (ASN1Exception ex) {
            throw new SignatureException(ex.toString());
        }
        signature.setByteArray(sig.sign());
        // The algorithm is recorded only after signing succeeds. A failure above leaves both the
        // signature and the algorithm as they were.
        setSignatureAlgorithm(ai);
    }

    /**
     * Verifies the signature with the public key in this certification request.
     *
     * @return true when the signature is valid, false otherwise
     * @throws SignatureException
     * @throws InvalidKeyException
     */
    public boolean verify() throws SignatureException, InvalidKeyException
    {
        return verify(LordaraProvider.NAME);
    }

    /**
     * Verifies the signature with the public key in this certification request and the provider.
     *
     * @param provider     provider which is used to verify the signature
     * @return true when the signature is valid, false otherwise
     * @throws SignatureException
     * @throws InvalidKeyException
     */
    public boolean verify(String provider) throws SignatureException, InvalidKeyException
    {
        PublicKey pkey = getPublicKey();
        // A key that cannot be rebuilt is reported as an exception rather than as a failed check.
        if (pkey == null) throw new InvalidKeyException();
        Signature sig = null;
        try {
            // The algorithm comes from the request's own signatureAlgorithm field, so it must name
            // a Signature the provider knows.
            sig = Signature.getInstance(algorithm.getAlgName(), provider);
            sig.initVerify(pkey);
            sig.update(encodeTBSInfo());
            return sig.verify(signature.getAsByteArray());
        } catch (Exception ex) {
            // Every failure, including an unknown algorithm or provider, is thrown as a
            // SignatureException. false is returned only when the signature does not match.
            throw new SignatureException(ex.toString());
        }
    }

    /**
     * Clears all of the attributes of this certification request.
     *
     */
    public void clearAttributes()
    {
        tbsModified = true;
        attrs.clear();
    }

    /**
     * Adds the specified attribute into the certification request.
     *
     * @param attr  one attribute
     */
    public void add(Attribute attr)
    {
        tbsModified = true;
        // Marks the signed part stale. Changes made through getAttribute or getAttributes are not
        // detected.
        attrs.add(attr);
    }

    /**
     * Returns the attribute object mapped with the specified attribute type.
     *
     * @param id attribute type
     * @return the attribute object
     */
    public Attribute getAttribute(String id)
    {
        return attrs.get(id);
    }

    /**
     * Returns all of the attributes which are currently stored in the certification request.
     *
     * @return all of the attributes
     * @see com.lordara.asn1.useful.Attributes#elements()
     */
    public Enumeration getAttributes()
    {
        return attrs.elements();
    }
}
