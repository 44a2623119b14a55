/*
 * Holds one PKCS#7 signer record and converts it to and from DER. encode writes the fields in a
 * fixed order: version, issuer and serial, digest algorithm, the optional authenticated attributes
 * under implicit context tag 0, the signature algorithm, the encrypted digest, and the optional
 * unauthenticated attributes under implicit context tag 1. decode reads them back in that same
 * order. The attribute helpers store each value as DER bytes in the first slot of a named
 * Attribute, and the matching getters decode attributeAt(0). Both attribute sets start as null,
 * which means the field is absent; a separate helper derives a SEED key and IV from a date.
 */
package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.ASN1Tag;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.Attribute;
import com.lordara.asn1.useful.Attributes;
import com.lordara.asn1.useful.IssuerAndSerialNumber;
import com.lordara.asn1.useful.Time;
import com.lordara.cryptox.Cipher;
import com.lordara.cryptox.SecretKey;
import com.lordara.cryptox.SecretKeyFactory;
import com.lordara.cryptox.spec.IvParameterSpec;
import com.lordara.cryptox.spec.SecretKeySpec;
import com.lordara.pki.util.Base64Util;

import java.security.MessageDigest;
import java.util.Date;

/**
 * The SignerInfo class represents data which represents the signer.
 * <ul>
 * <li> version          Integer
 * <li> issuerAndSerialNumber IssuerAndSerialNumber
 * <li> digestAlgorithm AlgorithmID
 * <li> authenticatedAttributes Attributes [Optional]
 * <li> digestEncryptionAlgorithm AlgorithmID
 * <li> encryptedDigest  byte[]
 * <li> unauthenticatedAttributes Attributes [Optional]
 * </ul>
 */
public class SignerInfo implements ASN1Type {
    /**
     * Written as the first element of the sequence; stays 1 until setVersion or decode replaces
     * it.
     */
    private int version = 1;

    private IssuerAndSerialNumber issuerAndSerialNumber =
        new IssuerAndSerialNumber();

    private AlgorithmID digestAlgorithm =
        new AlgorithmID("SHA1", null);

    /**
     * Null means encode leaves out the tag 0 field entirely, while an empty but non-null set still
     * writes that field.
     */
    private Attributes authenticatedAttributes = null;

    private AlgorithmID digestEncryptionAlgorithm =
        new AlgorithmID("RSA", null);

    /**
     * Has no default, so it must be set or decoded before encode writes it as an octet string.
     */
    private byte [] encryptedDigest;

    private Attributes unauthenticatedAttributes = null;

    public void setVersion(int ver) {
        version = ver;
    }

    public void setIssuerAndSerialNumber(IssuerAndSerialNumber iasn) {
        issuerAndSerialNumber = iasn;
    }

    public IssuerAndSerialNumber getIssuerAndSerialNumber() {
        return issuerAndSerialNumber;
    }

    public void setDigestAlgorithm(AlgorithmID id) {
        digestAlgorithm = id;
    }

    public AlgorithmID getDigestAlgorithm() {
        return digestAlgorithm;
    }

    public void setDigestEncryptionAlgorithm(AlgorithmID id) {
        digestEncryptionAlgorithm = id;
    }

    public AlgorithmID getDigestEncryptionAlgorithm() {
        return digestEncryptionAlgorithm;
    }

    /**
     * Creates the set on first use, so adding any attribute turns the tag 0 field on in later
     * encodes.
     */
    public void addAuthenticatedAttribute(Attribute attr) {
        if (authenticatedAttributes == null) {
            authenticatedAttributes = new Attributes();
        }
        authenticatedAttributes.add(attr);
    }

    public Attribute getAuthenticatedAttribute(String id) {
        return authenticatedAttributes == null ? null : authenticatedAttributes.get(id);
    }

    public boolean hasAuthenticatedAttributes() {
        return (authenticatedAttributes != null);
    }

    /**
     * Precondition: hasAuthenticatedAttributes must be true, since the set is dereferenced
     * directly. The bytes are the set's own encoding, without the context tag 0 that encode places
     * in front of it.
     */
    public byte[] getDERAuthAttrs()
    throws ASN1Exception {
        DEREncoder enc = new DEREncoder ();
        authenticatedAttributes.encode (enc);
        return enc.toByteArray();
    }

    public void addUnauthenticatedAttribute(Attribute attr) {
        if (unauthenticatedAttributes == null) {
            unauthenticatedAttributes = new Attributes();
        }
        unauthenticatedAttributes.add(attr);
    }

    public boolean hasUnauthenticatedAttributes() {
        return (unauthenticatedAttributes != null);
    }

    /**
     * Same precondition as getDERAuthAttrs, applied to the unauthenticated set.
     */
    public byte[] getDERUnauthAttrs()
    throws ASN1Exception {
        DEREncoder enc = new DEREncoder ();
        unauthenticatedAttributes.encode (enc);
        return enc.toByteArray();
    }

    public Attribute getUnauthenticatedAttribute(String id) {
        return unauthenticatedAttributes == null ? null : unauthenticatedAttributes.get(id);
    }

    /**
     * After this call encode omits the tag 1 field until a new attribute is added.
     */
    public void clearUnauthenticatedAttribute() {
        unauthenticatedAttributes = null;
    }

    public void clearAuthenticatedAttribute() {
        authenticatedAttributes = null;
    }

    /**
     * Keeps an existing set, and otherwise makes an empty one so that encode still writes an empty
     * tag 0 field.
     */
    public void setEmptyAuthenticatedAttributes() {
        if (authenticatedAttributes == null) {
            authenticatedAttributes = new Attributes();
        }
    }

    /**
     * Adds signingTime only when no such attribute exists yet, so a second call with another date
     * keeps the first time. Any failure is rethrown as a PKCS7Exception that carries only the
     * original exception's text.
     */
    public void setSigningTime(Date d)
    throws PKCS7Exception {
        try {
            if ( (authenticatedAttributes == null) ||
            (authenticatedAttributes.get("signingTime") == null)) {
                DEREncoder enc = new DEREncoder();
                Time time = new Time(d);
                time.encode(enc);
                Attribute attr = new Attribute();
                attr.setAttrName("signingTime");
                attr.add(enc.toByteArray());
                addAuthenticatedAttribute(attr);
            }
        }
        catch (Exception ex) {
            throw new PKCS7Exception(ex.toString());
        }
    }

    public void setSigningTime()
    throws PKCS7Exception {
        // Stamps the signing time with the current clock.
        setSigningTime(new Date());
    }

    /**
     * Set message digest of authenticated attribute
     *
     * @param digestedContent message digest of content info
     */
    public void setAttrMessageDigest(byte[] digestedContent)
    throws PKCS7Exception {
        try {
            DEREncoder enc = new DEREncoder();
            // A null digest is stored as an empty octet string rather than leaving the attribute
            // out.
            enc.encodeOctetString(
                digestedContent == null ? new byte[0] : digestedContent);
            Attribute attr = new Attribute();
            attr.setAttrName("messageDigest");
            attr.add(enc.toByteArray());
            addAuthenticatedAttribute(attr);
        }
        catch (Exception ex) {
            throw new PKCS7Exception(ex.toString());
        }
    }

    /**
     * Get message digest of authenticated attribute
     *
     * @return message digest of content info
     * @exception PKCS7Exception throws when fail to get attribute
     */
    protected byte[] getAttrMessageDigest()
    throws PKCS7Exception {
        try {
            // There is no null check here, unlike getAttrContentType, so a missing messageDigest
            // attribute ends in a PKCS7Exception instead of a null result.
            Attribute attr =
                getAuthenticatedAttribute("messageDigest");
            DERDecoder dec = new DERDecoder(attr.attributeAt(0));
            return dec.decodeOctetString();
        }
        catch (Exception ex) {
            throw new PKCS7Exception(ex.toString());
        }
    }

    /**
     * Set content type of authenticated attribute
     *
     * @param contentType content type of content info
     */
    public void setAttrContentType(ASN1OID contentType)
    throws PKCS7Exception {
        try {
            DEREncoder enc = new DEREncoder();
            enc.encodeObjectIdentifier(contentType);
            Attribute attr = new Attribute();
            attr.setAttrName("contentType");
            attr.add(enc.toByteArray());
            addAuthenticatedAttribute(attr);
        }
        catch (Exception ex) {
            throw new PKCS7Exception(ex.toString());
        }
    }

    /**
     * Get content type of authenticated attribute
     *
     * @return content type of content info
     * @exception PKCS7Exception throws when fail to get attribute
     */
    protected ASN1OID getAttrContentType()
    throws PKCS7Exception {
        try {
            Attribute attr =
                getAuthenticatedAttribute("contentType");
            if (attr == null) {
                return null;
            }
            DERDecoder dec = new DERDecoder(attr.attributeAt(0));
            return dec.decodeObjectIdentifier();
        }
        catch (Exception ex) {
            throw new PKCS7Exception(ex.toString());
        }
    }

    public Date getSigningTime()
    throws PKCS7Exception {
        Attribute attr = null;
        try {
            attr = getAuthenticatedAttribute("signingTime");
            if (attr == null) {
                return null;
            }
            DERDecoder dec = new DERDecoder(attr.attributeAt(0));
            Time time = new Time();
            time.decode(dec);
            return time.getTime();
        }
        catch (Exception ex) {
            // The message drops the cause, so decode errors and lookup errors look the same to the
            // caller.
            throw new PKCS7Exception("ASN Decode fail");
        }
    }

    public void setEncryptedDigest(byte[] encryptedDigest) {
        this.encryptedDigest = encryptedDigest;
    }

    public byte[] getEncryptedDigest() {
        return encryptedDigest;
    }

    /**
     * Encodes itself to the given Encoder
     * @param enc the Encoder to be encoded into.
     * @exception ASN1Exception if problem occurs during encoding.
     */
    public void encode(ASN1Encoder enc)
    throws ASN1Exception {
        // The default form keeps every unauthenticated attribute.
        encode(enc, false);
    }

    /**
     * With remove_unauth set, the tag 1 field is written only when the encrypted-random attribute
     * is absent. Otherwise the field is skipped and the whole set is discarded from this object,
     * so this call has a side effect.
     */
    public void encode(ASN1Encoder enc, boolean remove_unauth)
    throws ASN1Exception {
        int seqId = enc.encodeSequence();
        Attribute random = null;
        enc.encodeInteger(version);
        issuerAndSerialNumber.encode(enc);
        digestAlgorithm.encode(enc);
        if (authenticatedAttributes != null) {
            enc.nextIsImplicit(ASN1Tag.makeContextTag(0));
            authenticatedAttributes.encode(enc);
        }
        digestEncryptionAlgorithm.encode(enc);
        enc.encodeOctetString(encryptedDigest);
        if (unauthenticatedAttributes != null) {
            // When removal is requested and the encrypted random attribute is
            // present, all unauthenticated attributes are dropped.
            if (remove_unauth) {
                random =
                    getUnauthenticatedAttribute(
                        "1.3.6.1.4.1.7150.3.1");
                if (random == null) {
                    enc.nextIsImplicit(ASN1Tag.makeContextTag(1));
                    unauthenticatedAttributes.encode(enc);
                }
                else {
                    // The change persists: later encode calls and getters see no unauthenticated
                    // attributes, not just this encoding.
                    unauthenticatedAttributes = null;
                }
            }
            else {
                enc.nextIsImplicit(ASN1Tag.makeContextTag(1));
                unauthenticatedAttributes.encode(enc);
            }
        }
        enc.endOf(seqId);
    }

    /**
     * Decodes itself from the given Decoder
     * @param dec the Decoder.
     * @exception ASN1Exception if problem occurs during decoding.
     */
    public void decode(ASN1Decoder dec)
    throws ASN1Exception {
        int seqId = dec.decodeSequence();
        version = dec.decodeIntegerAsInt();
        issuerAndSerialNumber.decode(dec);
        digestAlgorithm.decode(dec);
        // When the next element does not carry tag 0, the set is reset to null. Otherwise the
        // implicit tag is consumed and a fresh set replaces any earlier contents.
        if (dec.nextIsOptional(ASN1Tag.makeContextTag(0))) {
            authenticatedAttributes = null;
        }
        else {
            dec.nextIsImplicit(ASN1Tag.makeContextTag(0));
            authenticatedAttributes = new Attributes();
            authenticatedAttributes.decode(dec);
        }
        digestEncryptionAlgorithm.decode(dec);
        // Both optional fields are tested in wire order, so the tag 1 check must come after the
        // digest has been read.
        encryptedDigest = dec.decodeOctetString();
        if (dec.nextIsOptional(ASN1Tag.makeContextTag(1))) {
            unauthenticatedAttributes = null;
        }
        else {
            dec.nextIsImplicit(ASN1Tag.makeContextTag(1));
            unauthenticatedAttributes = new Attributes();
            unauthenticatedAttributes.decode(dec);
        }
        dec.endOf(seqId);
    }

    public byte[] doCipherPrivatekeyRandom(Date date, byte[] random,
        int ciphermode, boolean b64) {

        // Delegates directly, so the key derivation and the null-on-failure behaviour are
        // identical.
        return doCipherUnauthenticatedAttribute(date, random, ciphermode, b64);
    }

    /**
     * The same date always yields the same key and IV, so decryption must pass the date used to
     * encrypt. ciphermode goes straight to Cipher.init, and b64 affects only the output. The
     * method returns null if the cipher step fails, after printing the stack trace.
     */
    public byte[] doCipherUnauthenticatedAttribute(Date date, byte[] attrValue,
        int ciphermode,
        boolean b64) {
        byte[] result = null;
        byte[] iv = new byte[16];
        byte[] skey = new byte[16];
        DEREncoder enc = new DEREncoder();
        Time time = new Time(date);
        MessageDigest md = null;
        byte[] ztime = new byte[13];

        try {
            time.encode(enc);
            // Offset 2 skips a one-byte tag and a one-byte length, and the next 13 content bytes
            // become the hash seed.
            System.arraycopy(enc.toByteArray(), 2, ztime, 0, 13);

            // Three chained SHA-256 rounds: 13 seed bytes become 32, then 32 again twice, so ztime
            // ends as a 32-byte digest.
            for (int i = 0; i < 3; i++) {
                md = MessageDigest.getInstance("SHA256", "Lordara");
                md.update(ztime);
                ztime = md.digest();

            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Bytes 0 to 15 of the final digest form the 16-byte SEED key, and bytes 16 to 31 form the
        // IV.
        System.arraycopy(ztime, 0, skey, 0, 16);
        System.arraycopy(ztime, 16, iv, 0, 16);

        Cipher cip = null;
        SecretKeyFactory skf = null;
        SecretKey sk = null;

        try {
            cip = Cipher.getInstance("SEED/CBC/PKCS5Padding", "Lordara");
            skf = SecretKeyFactory.getInstance("SEED");

            sk = skf.generateSecret(new SecretKeySpec(skey, "SEED"));
            cip.init(ciphermode, sk, new IvParameterSpec(iv));

            // With PKCS5 padding, 20 input bytes encrypt to 32 output bytes. A decryption input
            // must be raw bytes, because Base64 is only applied to the output.
            result = cip.doFinal(attrValue);
            if (b64) {
                result = Base64Util.encode(result);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;

    }

    /**
     * Stores the value as an octet string under the OID that encode checks when removal is
     * requested, with null stored as an empty array. Failures are printed, not thrown, so the
     * attribute may silently be missing.
     */
    public void setAttrEncryptedRandom(byte[] encRandom) {
        try {
            DEREncoder enc = new DEREncoder();
            enc.encodeOctetString(encRandom == null ? new byte[0] : encRandom);
            Attribute attr = new Attribute();
            attr.setAttrName("1.3.6.1.4.1.7150.3.1");
            attr.add(enc.toByteArray());
            addUnauthenticatedAttribute(attr);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null both when the attribute is absent and when its value fails to decode as an
     * octet string.
     */
    public byte[] getAttrEncryptedRandom() {
        DERDecoder dec = null;
        byte[] encRandom = null;
        try {
            Attribute attr =
                getUnauthenticatedAttribute(
                    "1.3.6.1.4.1.7150.3.1");
            if (attr == null) {
                return null;
            }
            dec = new DERDecoder(attr.attributeAt(0));
            encRandom = dec.decodeOctetString();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return encRandom;
    }

    public int getVersion() {
        return version;
    }

    /**
     * General form of setAttrEncryptedRandom for any OID, with the same null-to-empty rule and the
     * same swallowed errors.
     */
    public void setUnauthenticatedAttributeValue(String oid, byte[] attrValue) {
        try {
            DEREncoder enc = new DEREncoder();
            enc.encodeOctetString(attrValue == null ? new byte[0] : attrValue);
            Attribute attr = new Attribute();
            attr.setAttrName(oid);
            attr.add(enc.toByteArray());
            addUnauthenticatedAttribute(attr);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects the value to be an octet string, as written by setUnauthenticatedAttributeValue. Any
     * other encoding fails to decode and yields null.
     */
    public byte[] getUnauthenticatedAttributeValue(String oid) {
        DERDecoder dec = null;
        byte[] attrValue = null;
        try {
            Attribute attr = getUnauthenticatedAttribute(oid);
            if (attr == null) {
                return null;
            }
            dec = new DERDecoder(attr.attributeAt(0));
            attrValue = dec.decodeOctetString();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return attrValue;
    }

}
