package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.Attribute;
import com.lordara.asn1.useful.IssuerAndSerialNumber;
import com.lordara.cryptox.Cipher;
import com.lordara.cryptox.spec.IvParameterSpec;
import com.lordara.pkcs.pkcs8.PrivateKeyInfo;
import com.lordara.provider.crypto.rsa.RSAPSSSignature;
import com.lordara.provider.crypto.spec.NonHashedSignatureSpec;
import com.lordara.provider.crypto.spec.RSAPSSParameterSpec;

import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.crypto.SecretKey;

/**
 * SigningSigner represents a SignerInfo that is used as the signer in
 * SignedData objects that are being signed.  This class is very similar
 * to the SignerInfo class, except that is holds a reference to the private
 * key used for signing.  The private key can then be used to sign the
 * content later on after the content has been hashed with the digest
 * algorithm specified.  
 *
 * @see DigestInfo
 * @see com.lordara.pkcs.pkcs7.SignedData
 * @see com.lordara.pkcs.pkcs7.SignerInfo
 * @see com.lordara.pkcs.pkcs7.Signer
 * 
 */
public class SigningSigner {
    private SignerInfo signerInfo;
    private PrivateKey privKey;
    private X509Certificate cert;
    private ASN1OID contentType;

    private final boolean debug = false;

    /**
     * Constructs an empty SigningSigner without any values.
     */
    public SigningSigner() {
	// A contentType attribute is added at signing only when contentType.get() is non-null. privKey
	// stays null until setSigningKey, so signing before then fails in initSign and is reported as
	// PKCS7Exception.
	signerInfo = new SignerInfo();
	contentType = new ASN1OID();
	privKey = null;	
    }    

    /**
     * sets the version.
     * @param ver the version number.
     */
    public void setVersion(int ver) {
	signerInfo.setVersion(ver);
    }

    /**
     * sets the "encrypted digest" field.
     * @param encryptedDigest the digest in a encrypted byte array form.
     */
    public void setEncryptedDigest(byte[] encryptedDigest) {
	signerInfo.setEncryptedDigest(encryptedDigest);
    }

    /**
     * sets the SignerInfo that this SigningSigner represents.
     * @param si the SignerInfo instance to use.
     */
    public void setSignerInfo(SignerInfo si) {
	// Replaces the whole SignerInfo, including attributes, algorithms and issuer set earlier
	// through this object. privKey and cert are kept.
	signerInfo = si;
    } 

    /**
     * @return the "encrypted digest" field.
     */
    public byte[] getEncryptedDigest() {
	return signerInfo.getEncryptedDigest();
    }

    public SignerInfo getSignerInfo() {
	return signerInfo;
    }

    /**
     * sets the private key and certificate that this SigningSigner will 
     * sign with.  The IssuerAndSerialNumber block of this SignerInfo object
     * will be automatically set for you as well as the DigestEncryptionAlgorithm.
     * @param privKey the private key to use for signing.
     * @param cert the certificate containing the public key that will needed
     *             for verification purposes.
     */
    public void setSigningKey(PrivateKey privKey, X509Certificate cert) {
	// These steps are not rolled back. If a later step throws, privKey and the issuer are already
	// replaced. A null cert throws on the next line. If the key encoding does not parse, the error
	// is printed and pkinfo.getAlgorithm() throws NullPointerException.
	this.privKey = privKey;
	signerInfo.getIssuerAndSerialNumber().set(cert);
	PrivateKeyInfo pkinfo = null;
	try {
	    pkinfo = new PrivateKeyInfo(privKey.getEncoded());
	} catch (ASN1Exception e) { e.printStackTrace(); }
	// The key's own algorithm from its PKCS #8 encoding replaces any earlier
	// setDigestEncryptionAlgorithm value.
	signerInfo.setDigestEncryptionAlgorithm(
	    new AlgorithmID(pkinfo.getAlgorithm(), null));
	this.cert = cert; 
    }	

    /**
     * @return the X509Certificate used for signing.
     */
    protected X509Certificate getCertificate() {
        return cert;
    }

    /**
     * @return the private key used for signing.
     */
    protected PrivateKey getPrivateKey() {
	return privKey;
    }

    /**
     * sets the content type.  When authenticated attributes are present and
     * a content type has been set, it is added to the authenticated
     * attributes at signing time.
     * @param oid a content type identifier.
     */
    public void setContentType(ASN1OID oid) {
	contentType = oid;    
    }

    public ASN1OID getContentType() {
	return contentType;
    }

    /**
     * sets the IssuerAndSerialNumber that contains information regarding
     * the signer of the SignerInfo that this SigningSigner object represents.
     * @param iasn the issuer and serial number that is singing.
     */
    public void setIssuerAndSerialNumber(IssuerAndSerialNumber iasn) {
	signerInfo.setIssuerAndSerialNumber(iasn);
    }

    /**
     * @return the IssuerAndSerialNumber that contains the signer type info.
     */
    protected IssuerAndSerialNumber getIssuerAndSerialNumber() {
	return signerInfo.getIssuerAndSerialNumber();
    }

    /**
     * sets the digest algorithm that this SignerInfo object will use.
     * @param id the algorithm to use.
     */
    public void setDigestAlgorithm(AlgorithmID id) {
	signerInfo.setDigestAlgorithm(id);
    }
  
    /**
     * @return the algorithm that is being used for digesting the content.
     */
    protected AlgorithmID getDigestAlgorithm() {
	return signerInfo.getDigestAlgorithm();
    }

    /**
     * sets the algorithm that this SignerInfo object will use to encrypt the
     * signing digest with.
     * @param id the algorithm to use.
     */
    public void setDigestEncryptionAlgorithm(AlgorithmID id) {
	signerInfo.setDigestEncryptionAlgorithm(id);
    }

    /**
     * @return the algorithm that is being used to encrypt the digest with.
     */
    protected AlgorithmID getDigestEncryptionAlgorithm() {
	return signerInfo.getDigestEncryptionAlgorithm();
    }

    /**
     * adds an authenticated attribute to this SigningSigner.  The 
     * authenticated attributes are signed with the content.  They 
     * should be used if there is special attribute information about 
     * the Signer or even the data being signed that should be
     * included in the signature process.
     * @param attr the attribute to be added.
     * @see Attribute
     */
    public void addAuthenticatedAttribute(Attribute attr) {
	signerInfo.addAuthenticatedAttribute(attr);
    }

    /**
     * @param id an OID string identifying the type of attribute.
     * @return an authenticated attribute contained in this SigningSigner 
     *         of the type specified.
     */
    protected Attribute getAuthenticatedAttribute(String id) {
        return signerInfo.getAuthenticatedAttribute(id);
    }

    /**
     * adds an unauthenticated attribute to this SigningSigner.  
     * The unauthenticated attributes are NOT signed with the content.  
     * They should be used if there is special attribute information within
     * the Signer or the data that is not covered by the signing 
     * signature.
     * @param attr the attribute to add.
     * @see Attribute
     */
    public void addUnauthenticatedAttribute(Attribute attr) {
	signerInfo.addUnauthenticatedAttribute(attr);
    }

    /**
     * @param id an OID string identifying the type of attribute.
     * @return an unauthenticated attribute of the type specified.
     */
    protected Attribute getUnauthenticatedAttribute(String id) {
	return signerInfo.getUnauthenticatedAttribute(id);
    }

    /**
     * sets the authenticated attributes to an _empty_ authenticated
     * attributes set.  This will cause there to no longer be any 
     * authenticated attributes in this SigningSigner.
     */
    public void setEmptyAuthenticatedAttributes() {
	signerInfo.setEmptyAuthenticatedAttributes();
    }

    /**
     * Sets the signing time attribute for this SignerInfo to the given date.
     * @param d the signing time date.
     * @throws PKCS7Exception when the time attribute cannot be created with
     *                        the given date.
     */
    public void setSigningTime(Date d) throws PKCS7Exception {
	signerInfo.setSigningTime(d);
    }

    /**
     * Sets the signing time attribute for this SignerInfo to the current
     * time on this machine.
     * @throws PKCS7Exception when the time attribute cannot be created.
     */
    public void setSigningTime() throws PKCS7Exception {
	signerInfo.setSigningTime();
    }

    /**
     * encrypt-AND-sign the content to produce the signature.  You must
     * give this method the information on how to encrypt whatever you are
     * putting in as the content for the final signature.  The content-to-
     * be-signed should be digested at this point.  This also sets the result of
     * this signing process as the "encrypted digest" for the resultant
     * signerInfo.  
     * @param digestedContent the byte-array representation of the content to be
     *                        signed after it has been run through the
     *                        digest algorithm specified in the "digestAlgorithm"
     *                        field.
     * @param skey the encryption key for encrypting the signature value.
     * @param alg the algorithm ID for using the key(wrapping algorithm + parameters);
     *            without parameters, the IV drawn is written into them.
     * @throws PKCS7Exception when this content cannot be signed.
     * @see #getEncryptedDigest
     */
    public void encryptAndSign(byte[] digestedContent, SecretKey skey,
					 AlgorithmID alg) 
		throws PKCS7Exception {

	try {

	    byte[] signV = null;

	    // Without authenticated attributes, digestedContent is signed directly as a precomputed
	    // digest, and NonHashedSignatureSpec names the digest algorithm it came from.
	    if (!signerInfo.hasAuthenticatedAttributes()) {

	    	Signature sig = null;
	    
	    	sig = Signature.getInstance("RSA", "Lordara");	
	    	sig.setParameter(new NonHashedSignatureSpec(signerInfo.getDigestAlgorithm().getAlgName()));
	    	sig.initSign(privKey);
	    	sig.update(digestedContent);
	    	byte[] signD = sig.sign();
	    
		Cipher cip = Cipher.getInstance(alg.getAlgName(), "Lordara");
		// mode 1: encrypt
		if (alg.getParameter() != null ) {
		    // An existing parameter is read as an OCTET STRING holding the IV.
		    DERDecoder ivDecoder = new DERDecoder(alg.getParameter());
		    byte [] ivValue = ivDecoder.decodeOctetString();
		    
		    cip.init(1, skey,new IvParameterSpec(ivValue));
		} else {
		    // Without parameters the cipher picks the IV and setIV writes it into alg. alg is
		    // modified, so the caller must send that same alg with the result.
		    cip.init(1, skey);
		    EncryptedContentInfo.setIV(alg, cip);
		}
		signV = cip.doFinal(signD);	    	

	    } else {

		// Unlike sign(), this path adds contentType and messageDigest but not signingTime. Both go
		// in before getDERAuthAttrs, so the signature covers them; anything added later is not
		// covered.
		if (contentType.get() != null) {
		    signerInfo.setAttrContentType(contentType);
		}
		signerInfo.setAttrMessageDigest(digestedContent);

		// The "withRSA" Signature hashes the encoded attributes itself.
		Signature sig = 
		    Signature.getInstance(signerInfo.getDigestAlgorithm().getAlgName() + "withRSA", "Lordara");
		sig.initSign(privKey);
		sig.update(signerInfo.getDERAuthAttrs());
		byte[] signD = sig.sign();

		Cipher cip = Cipher.getInstance(alg.getAlgName(), "Lordara");
		// mode 1: encrypt
		if (alg.getParameter() != null ) {
		    DERDecoder ivDecoder = new DERDecoder(alg.getParameter());
		    byte [] ivValue = ivDecoder.decodeOctetString();
	    
		    cip.init(1, skey, new IvParameterSpec(ivValue));
		} else {
		    cip.init(1, skey);
		    EncryptedContentInfo.setIV(alg, cip);
		}

		signV = cip.doFinal(signD);
	    }


	    // The stored value is the encrypted signature, not the plain one.
	    signerInfo.setEncryptedDigest(signV);

	} catch (Exception ex) {
	    ex.printStackTrace();
	    throw new PKCS7Exception(ex.toString());
	}
    }


    /**
     * sign the content to produce the signature.  The content-to-
     * be-signed should be digested at this point.  This also sets the result of
     * this signing process as the "encrypted digest" for the resultant
     * signerInfo.  
     * @param digestedContent the byte-array representation of the content to be
     *                        signed after it has been run through the
     *                        digest algorithm specified in the "digestAlgorithm"
     *                        field.
     * @throws PKCS7Exception when this content cannot be signed.
     * @see #getEncryptedDigest
     */
    public void sign(byte[] digestedContent) 
		throws PKCS7Exception {
	try {
	    byte[] signV = null;

	    // Without authenticated attributes, digestedContent is signed as a precomputed digest.
	    if (!signerInfo.hasAuthenticatedAttributes()) {

	    	Signature sig = null;
	    
	    	sig = Signature.getInstance("RSA", "Lordara");	
	    	sig.setParameter(
			new NonHashedSignatureSpec(
			    signerInfo.getDigestAlgorithm().getAlgName()));
	    	sig.initSign(privKey);
	    	sig.update(digestedContent);
	    	signV = sig.sign();
	    

	    } else {

		// contentType, messageDigest and signingTime must all be in place before the attributes
		// are encoded. setSigningTime keeps a time the caller set earlier.
		if (contentType.get() != null) {
		    signerInfo.setAttrContentType(contentType);
		}
		signerInfo.setAttrMessageDigest(digestedContent);
		setSigningTime();

		// Hashing the encoded attributes here and then signing with NonHashedSignatureSpec splits
		// digest-then-sign into two steps.
		MessageDigest md = 
		    MessageDigest.getInstance
			(signerInfo.getDigestAlgorithm().getAlgName(), "Lordara");
		md.update(signerInfo.getDERAuthAttrs());
		byte [] digest = md.digest();

		Signature sig = null;
	    	sig = Signature.getInstance("RSA", "Lordara"); 
	    	sig.setParameter(
			new NonHashedSignatureSpec(
			    signerInfo.getDigestAlgorithm().getAlgName()));

		sig.initSign(privKey);
		sig.update(digest);

		signV = sig.sign();

	    }

	    signerInfo.setEncryptedDigest(signV);
	} catch (Exception ex) {
	    ex.printStackTrace();
	    throw new PKCS7Exception(ex.toString());
	}
    }



    /**
     * sign the content with the digest algorithm combined with RSA.
     * This also sets the result of this signing process as the
     * "encrypted digest" for the resultant signerInfo.  
     * @param digestedContent the byte-array representation of the content to be
     *                        signed.
     * @throws PKCS7Exception when this content cannot be signed.
     * @see #getEncryptedDigest
     */
    public void Simple_sign(byte[] digestedContent) 
		throws PKCS7Exception {
	try {
	    byte[] signV = null;
	
	    	Signature sig = null;
	    	// Authenticated attributes are ignored. The "withRSA" Signature hashes its input, so
	    	// the value passed in is hashed once more with the digest algorithm.
	    	sig = Signature.getInstance(signerInfo.getDigestAlgorithm().getAlgName() + "withRSA", "Lordara");	
	    	sig.initSign(privKey);
	    	sig.update(digestedContent);
	    	signV = sig.sign();
	    

	    signerInfo.setEncryptedDigest(signV);
	} catch (Exception ex) {
	    ex.printStackTrace();
	    throw new PKCS7Exception(ex.toString());
	}
    }


    /**
     * sign the content to produce the signature.  The content-to-
     * be-signed should be digested at this point.  This also sets the result of
     * this signing process as the "encrypted digest" for the resultant
     * signerInfo.  
     * @param digestedContent the byte-array representation of the content to be
     *                        signed after it has been run through the
     *                        digest algorithm specified in the "digestAlgorithm"
     *                        field.
     * @param signAlg the signature scheme: "RSA15", "PSS" or "KCDSA";
     *                anything else is treated as "RSA15".
     * @throws PKCS7Exception when this content cannot be signed.
     * @see #getEncryptedDigest
     */
    public void sign(byte[] digestedContent,String signAlg) 
		throws PKCS7Exception {
	try {
	    byte[] signV = null;

	    // signAlg is compared ignoring case. A null signAlg throws and is reported as
	    // PKCS7Exception.
	    if (!signerInfo.hasAuthenticatedAttributes()) {
				if(signAlg.equalsIgnoreCase("RSA15")){
			    	Signature sig = null;
			    	sig = Signature.getInstance("RSA", "Lordara");	
			    	sig.setParameter(
					new NonHashedSignatureSpec(
					    signerInfo.getDigestAlgorithm().getAlgName()));
			    	sig.initSign(privKey);
			    	sig.update(digestedContent);
			    	signV = sig.sign();
		    	}else if(signAlg.equalsIgnoreCase("PSS")){
			    	Signature sig = new RSAPSSSignature(signerInfo.getDigestAlgorithm().getAlgName());
			    	sig.setParameter(
					new RSAPSSParameterSpec(new byte[20]));
			    	// Only this PSS branch adds NonHashedSignatureSpec after the PSS spec. The PSS
			    	// branches below do not set it.
			    	sig.setParameter(
					new NonHashedSignatureSpec(
					    signerInfo.getDigestAlgorithm().getAlgName()));
			    	sig.initSign(privKey);
			    	sig.update(digestedContent);
			    	signV = sig.sign();
		    	}else if(signAlg.equalsIgnoreCase("KCDSA")){
			    	// No NonHashedSignatureSpec is set for KCDSA, unlike the RSA15 branch.
			    	Signature sig = Signature.getInstance(signerInfo.getDigestAlgorithm().getAlgName()+"withKCDSA", "Lordara");	
			    	sig.initSign(privKey);
			    	sig.update(digestedContent);
			    	signV = sig.sign();
		    	}else{
			    	Signature sig = null;
			    	sig = Signature.getInstance("RSA", "Lordara");	
			    	sig.setParameter(
					new NonHashedSignatureSpec(
					    signerInfo.getDigestAlgorithm().getAlgName()));
			    	sig.initSign(privKey);
			    	sig.update(digestedContent);
			    	signV = sig.sign();	
		    	}
	    
	    } else {

				if (contentType.get() != null) {
				    signerInfo.setAttrContentType(contentType);
				}
				signerInfo.setAttrMessageDigest(digestedContent);
				setSigningTime();

				MessageDigest md = 
				    MessageDigest.getInstance
					(signerInfo.getDigestAlgorithm().getAlgName(), "Lordara");
				md.update(signerInfo.getDERAuthAttrs());
				byte [] digest = md.digest();

				// The digest computed above is used only by RSA15 and the default branch. PSS and
				// KCDSA are given the encoded attributes instead.
				if(signAlg.equalsIgnoreCase("RSA15")){
					Signature sig = null;
					sig = Signature.getInstance("RSA", "Lordara"); 
			    	sig.setParameter(
					new NonHashedSignatureSpec(
					    signerInfo.getDigestAlgorithm().getAlgName()));

					sig.initSign(privKey);
					sig.update(digest);

					signV = sig.sign();
				}else if(signAlg.equalsIgnoreCase("PSS")){
					Signature sig = new RSAPSSSignature(signerInfo.getDigestAlgorithm().getAlgName());
			    	sig.setParameter(
					new RSAPSSParameterSpec(new byte[20]));

					sig.initSign(privKey);
					sig.update(signerInfo.getDERAuthAttrs());
					signV = sig.sign();	
				}else if(signAlg.equalsIgnoreCase("KCDSA")){
					Signature sig = Signature.getInstance
								(signerInfo.getDigestAlgorithm().getAlgName()+"withKCDSA","Lordara"); 
					sig.initSign(privKey);
					sig.update(signerInfo.getDERAuthAttrs());
					signV = sig.sign();	
				}else{
					Signature sig = null;
					sig = Signature.getInstance("RSA", "Lordara"); 
			    	sig.setParameter(
					new NonHashedSignatureSpec(
					    signerInfo.getDigestAlgorithm().getAlgName()));
					sig.initSign(privKey);
					sig.update(digest);

					signV = sig.sign();	
				}
	    }

	    signerInfo.setEncryptedDigest(signV);
	} catch (Exception ex) {
	    ex.printStackTrace();
	    throw new PKCS7Exception(ex.toString());
	}
    }

    /**
     * sign the content with the given signature scheme, without any
     * authenticated attributes.  This also sets the result of
     * this signing process as the "encrypted digest" for the resultant
     * signerInfo.  
     * @param digestedContent the byte-array representation of the content to be
     *                        signed.
     * @param signAlg the signature scheme: "RSA15", "PSS" or "KCDSA";
     *                anything else signs the content as an already
     *                computed digest with RSA.
     * @throws PKCS7Exception when this content cannot be signed.
     * @see #getEncryptedDigest
     */
    public void Simple_sign(byte[] digestedContent,String signAlg) 
		throws PKCS7Exception {
	try {
	    byte[] signV = null;
				// Here RSA15 uses "withRSA" on the input, while the default branch signs it as a
				// precomputed digest. The two names give different results, unlike in sign(byte[],
				// String).
				if(signAlg.equalsIgnoreCase("RSA15")){
			    	Signature sig = Signature.getInstance(signerInfo.getDigestAlgorithm().getAlgName()+"withRSA", "Lordara");	
			    	sig.initSign(privKey);
			    	sig.update(digestedContent);
			    	signV = sig.sign();
				}else if(signAlg.equalsIgnoreCase("KCDSA")){
			    	Signature sig = Signature.getInstance(signerInfo.getDigestAlgorithm().getAlgName()+"withKCDSA", "Lordara");	
			    	sig.initSign(privKey);
			    	sig.update(digestedContent);
			    	signV = sig.sign();
				}else if(signAlg.equalsIgnoreCase("PSS")){
			    	Signature sig = new RSAPSSSignature(signerInfo.getDigestAlgorithm().getAlgName());
			    	sig.setParameter(
					new RSAPSSParameterSpec(new byte[20]));
	    
			    	sig.initSign(privKey);
			    	sig.update(digestedContent);
			    	signV = sig.sign();
				}else{
			    	Signature sig = null;
			    	sig = Signature.getInstance("RSA", "Lordara");	
			    	sig.setParameter(
					new NonHashedSignatureSpec(
					    signerInfo.getDigestAlgorithm().getAlgName()));
					sig.initSign(privKey);
					sig.update(digestedContent);
					signV = sig.sign();
				}

	    signerInfo.setEncryptedDigest(signV);
	} catch (Exception ex) {
	    ex.printStackTrace();
	    throw new PKCS7Exception(ex.toString());
	}
    }
 
    /**
     * Random number 값을 Private Key로 암호화해서 Unauthenticated Attribute로 추가한다.
     * Unauthenticated Attribute의 OID는 1.3.6.1.4.1.7150.3.1이다. 
     * @param random 암호화할 Random number 값
     * @param date 암호를 시작하기 시작하는 날자
     * @see #setEncryptedDeviceInfo
     */
    public void setEncrytpedRandom(byte[] random, Date date ){
		// This is the OID that SignerInfo.encode(enc, true) looks for. When it is present, all
		// unauthenticated attributes are left out of that encoding and cleared.
		this.setEncrytedUnauthenticatedAttribute( "1.3.6.1.4.1.7150.3.1",random,date);
    }

	/**
     * Device Info. 값을 Private Key로 암호화해서 Unauthenticated Attribute로 추가한다.
     * Unauthenticated Attribute의 OID는 1.3.6.1.4.1.7150.3.2이다. 
     * @param dinfo 암호화할 Device Info. 값
     * @param date 암호를 시작하기 시작하는 날자
     * @see #setEncrytpedRandom
     */
	public void setEncryptedDeviceInfo(byte[] dinfo, Date date ){
		// This OID alone does not trigger the removal done by SignerInfo.encode(enc, true).
		this.setEncrytedUnauthenticatedAttribute( "1.3.6.1.4.1.7150.3.2",dinfo,date);
	}

    /**
     * 값을 Private Key로 암호화해서 Unauthenticated Attribute로 추가한다.
     * @param oid Unauthenticated Attribute의 OID값. 
     * @param attrValue 암호화할 값
     * @param date 암호를 시작하는 날자
     */	
	public void setEncrytedUnauthenticatedAttribute(String oid, byte[] attrValue, Date date ) {
		// mode 1: encrypt
    	byte[] encAttr = 
			signerInfo.doCipherPrivatekeyRandom(date, attrValue,1,false);

		// attrValue was encrypted with a key derived only from date, not from the private key, and
		// stored without Base64, so decrypting needs the same date. If encryption failed, encAttr
		// is null and no attribute is added, with no error reaching the caller.
		if (encAttr != null) {
		    signerInfo.setUnauthenticatedAttributeValue(oid,
								encAttr);
		} 
	}

}
