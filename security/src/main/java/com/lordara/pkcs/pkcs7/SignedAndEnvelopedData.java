package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.ASN1Tag;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.cryptox.Cipher;
import com.lordara.cryptox.SecretKeyFactory;
import com.lordara.pki.util.ArrayComparator;
import com.lordara.x509.X509CRLImpl;
import com.lordara.x509.X509CertImpl;

import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 *
 *  This class represents a PKCS#7 SignedAndEnvelopedData type.
 *  <pre>
 *  SignedAndEnvelopedData ::= SEQUENCE {
 *    version Version,
 *    recipientInfos RecipientInfos,
 *    digestAlgorithms DigestAlgorithmIdentifiers,
 *    encryptedContentInfo EncryptedContentInfo,
 *    certificates
 *     [0] IMPLICIT ExtendedCertificatesAndCertificates
 *     OPTIONAL,
 *    crls
 *     [1] IMPLICIT CertificateRevocationLists OPTIONAL,
 *    signerInfos SignerInfos
 *    }
 *
 *    DigestAlgorithmIdentifiers ::=
 *    SET OF DigestAlgorithmIdentifier
 *  </pre>
 */
public class SignedAndEnvelopedData extends PKCS7EncryptedType {
	/**
	 * 1, as SignedAndEnvelopedData declares; decode replaces it with the value read.
	 */
	private int version = 1;

	private Vector signerInfos;

	private Vector recipientInfos;

	/** list of the AlgorithmID for messsage digest */
	private Vector mds;

	/**
	 * Null means the optional [0] field is left out; an empty Vector still encodes as an empty
	 * set.
	 */
	private Vector certificates;

	/**
	 * Null means the optional [1] field is left out.
	 */
	private Vector crls;

	/** the secret key used by signAndSeal() */
	private SecretKey secretKey = null;

	/**
	 *
	 * Default constructor.
	 *
	 */
	public SignedAndEnvelopedData() {
		// Certificates and CRLs stay null, so their optional fields are omitted until one is
		// added.
		mds = new Vector();
		recipientInfos = new Vector();
		signerInfos = new Vector();
		encryptedContentInfo = new EncryptedContentInfo();
	}

	/**
	 *
	 * Returns the ASN1OID of this PKCS#7 type.
	 *
	 * @return	The ASN1OID of this PKCS#7 type.
	 *
	 */
	public ASN1OID getType() {
		return PKCS7Factory.signedAndEnvelopedData;
	}

	/**
	 *
	 * Sorts a SET OF according to DER rule. If <code>isDER</code> is FALSE ,
	 * the items are left unsorted.
	 *
	 */
	public static void sortDERSet(Vector items, boolean isDER) throws ASN1Exception {
		// DER orders a SET OF by the ascending encodings of its elements; other encoders keep
		// insertion order.
		if (!isDER) return;

		// Each element is encoded once, so the sort compares bytes; array and items are swapped
		// together to stay aligned.
		byte[][] array = new byte[items.size()][];

		for (int i = 0; i < items.size(); i++) {
			DEREncoder enc = new DEREncoder();
			ASN1Type element = (ASN1Type) items.elementAt(i);
			try {
				element.encode(enc);
			} catch (Exception ex) {
				throw new ASN1Exception(ex.toString());
			}
			array[i] = enc.toByteArray();
		}

		// Quadratic exchange sort that reorders the caller's Vector in place.
		for (int i = 0; i < items.size() - 1; i++) {
			for (int j = i + 1; j < items.size(); j++)
            	if (ArrayComparator.compare(array[i], array[j]) > 0) {
                    byte[] temp = array[i];
                    array[i] = array[j];
                    array[j] = temp;
                    Object temp1 = items.elementAt(i);
                    items.setElementAt(items.elementAt(j), i);
                    items.setElementAt(temp1, j);
				}
		}
	}

	public void encode(ASN1Encoder enc) throws ASN1Exception {
		// Only a DER encoder sorts the sets, and the sort reorders the stored Vectors themselves.
		boolean isDER = (enc instanceof DEREncoder);

		// sequence
		int seqId = enc.encodeSequence(true);

		// version
		enc.encodeInteger(version);

		// recipientInfos
		int setId = enc.encodeSetOf(true);
		for (int i = 0; i < recipientInfos.size(); i++) {
			RecipientInfo ri = (RecipientInfo) recipientInfos.elementAt(i);
			ri.encode(enc);
		}
		enc.endOf(setId);

		// digestAlgorithms
		sortDERSet(mds, isDER);
		setId = enc.encodeSetOf();
		for (int i = 0; i < mds.size(); i++) {
			AlgorithmID algId = (AlgorithmID) mds.elementAt(i);
			algId.encode(enc);
		}
		enc.endOf(setId);

		// encrypted content info
		encryptedContentInfo.encode(enc);

		// Certificates
		if (certificates != null) {
			sortDERSet(certificates, isDER);
			// IMPLICIT [0] replaces the SET OF tag, so nextIsImplicit must come right before
			// encodeSetOf.
			enc.nextIsImplicit(ASN1Tag.makeContextTag(0));
			setId = enc.encodeSetOf();
			for (int i = 0; i < certificates.size(); i++) {
				X509CertImpl certImpl = (X509CertImpl) certificates.elementAt(i);
				certImpl.encode(enc);
			}
			enc.endOf(setId);
		}

		// crls
		if (crls != null) {
			sortDERSet(crls, isDER);
			// Same for the CRLs, under context tag 1.
			enc.nextIsImplicit(ASN1Tag.makeContextTag(1));
			setId = enc.encodeSetOf();
			for (int i = 0; i < crls.size(); i++) {
				X509CRLImpl crlImpl = (X509CRLImpl) crls.elementAt(i);
				crlImpl.encode(enc);
			}
			enc.endOf(setId);
		}

		// signerInfos
		sortDERSet(signerInfos, isDER);
		setId = enc.encodeSetOf();
		for (int i = 0; i < signerInfos.size(); i++) {
			SignerInfo si = (SignerInfo) signerInfos.elementAt(i);
			si.encode(enc);
		}
		enc.endOf(setId);

		// END sequence
		enc.endOf(seqId);
	}

	/**
	 * Fields are read in the order encode writes them; the optional [0] and [1] fields are
	 * detected by their tags.
	 */
	public void decode(ASN1Decoder dec) throws ASN1Exception {
		// sequence
		int seqId = dec.decodeSequence();

		// version
		version = dec.decodeIntegerAsInt();

		// recipientInfos
		recipientInfos.removeAllElements();
		// The lists are cleared first, so decoding replaces the old values instead of appending to
		// them.
		int setId = dec.decodeSetOf();
		while (!dec.endOf(setId)) {
			RecipientInfo ri = new RecipientInfo();
			ri.decode(dec);
			recipientInfos.add(ri);
		}

		// algorithms
		mds.removeAllElements();
		setId = dec.decodeSetOf();
		while (!dec.endOf(setId)) {
			AlgorithmID aid = new AlgorithmID();
			aid.decode(dec);
			mds.add(aid);
		}

		// encrypted content info
		encryptedContentInfo.decode(dec);

		// certificates [0] IMPLICIT
		if (dec.nextIsOptional(ASN1Tag.makeContextTag(0)))
			certificates = null;
		else {
			// A present but empty [0] set gives an empty Vector, not null, so it is encoded again.
			certificates = new Vector();
			dec.nextIsImplicit(ASN1Tag.makeContextTag(0));
			setId = dec.decodeSetOf();
			while (!dec.endOf(setId)) {
				X509CertImpl certImpl = new X509CertImpl();
				certImpl.decode(dec);
				addCertificate(certImpl);
			}
		}

		// crls [1] IMPLICIT
		if (dec.nextIsOptional(ASN1Tag.makeContextTag(1)))
			crls = null;
		else {
			crls = new Vector();
			dec.nextIsImplicit(ASN1Tag.makeContextTag(1));
			setId = dec.decodeSetOf();
			while (!dec.endOf(setId)) {
				X509CRLImpl crlImpl = new X509CRLImpl();
				crlImpl.decode(dec);
				addCRL(crlImpl);
			}
		}

		// signerInfos
		signerInfos.removeAllElements();
		setId = dec.decodeSetOf();
		while (!dec.endOf(setId)) {
			SignerInfo si = new SignerInfo();
			si.decode(dec);
			addSignerInfo(si);
		}

		// END sequence
		dec.endOf(seqId);

		// sync status: signed and sealed
		status = 3;
	}

	/**
	 *
	 * Adds a message digest algorithm to the digestAlgorithms.
	 *
	 * @param algId		AlgorithmID for message digest.
	 *
	 */
	public void addMessageDigestAlgorithm(AlgorithmID algId) {
		if (this.mds == null) {
			this.mds = new Vector();
			this.mds.add(algId);
			return;
		}

		// Duplicates by AlgorithmID.equals are ignored, so each digest is computed once per
		// algorithm.
		for (int i = 0; i < mds.size(); i++) {
			AlgorithmID aid = (AlgorithmID) mds.elementAt(i);
			if (aid.equals(algId))
				return;  // already added
		}

		// add to the vector
		mds.add(algId);
	}

	/**
	 *
	 * Get the message digest algorithm itemes.
	 *
	 * @return	the algorithms
	 *
	 */
	public Enumeration getMessageDigestAlgorithm() {
		// Backed by the Vector itself, not a copy.
		return mds.elements();
	}

	/**
	 *
	 * Get the message digest algorithm itemes as Vector.
	 *
	 * @return	the algorithms
	 *
	 */
	protected Vector getMessageDigestAlgorithmAsVector() {
		// The Vector itself; a caller's changes alter what is encoded.
		return mds;
	}

	/**
	 *
	 * Adds a signer info to the signerInfos.
	 *
	 * @param signerInfo	the signerInfo to add to the signerInfos.
	 *
	 */
	public void addSignerInfo(SignerInfo signerInfo) {
		// No duplicate check, unlike addMessageDigestAlgorithm.
		signerInfos.add(signerInfo);
	}

	/**
	 *
	 * Gets the signerInfos.
	 *
	 * @return	the signerInfos.
	 *
	 */
	public Enumeration getSignerInfos() {
		return signerInfos.elements();
	}

	/**
	 *
	 * Adds a certificate to the certificates. It is just added.
	 *
	 * @param cert	the certificate.
	 *
	 */
	public void addCertificate(X509Certificate cert) throws ASN1Exception {
		if (certificates == null)
			certificates = new Vector();

		// Other implementations are re-parsed from their encoding, because encode casts each
		// element to X509CertImpl.
		if (!(cert instanceof X509CertImpl)) {
			try {
				X509CertImpl certImpl = new X509CertImpl(cert.getEncoded());
				certificates.add(certImpl);
			} catch (CertificateEncodingException ex) {
				throw new ASN1Exception(ex.toString());
			} catch (CertificateException ex) {
				throw new ASN1Exception(ex.toString());
			}
		} else
			certificates.add(cert);
	}

	/**
	 *
	 * Gets the certificates.
	 *
	 * @return	the certificates.
	 *
	 */
	public Enumeration getCertificates() {
		// Never null: an absent field gives an empty enumeration.
		return certificates == null ? new Vector().elements() : certificates.elements();
	}

	/**
	 *
	 * Gets the certificates.
	 *
	 * @return	the certificates.
	 *
	 */
	protected Vector getCertificatesAsVector() {
		return certificates;
	}

	/**
	 *
	 * Adds a crls to the crls. It is just added.
	 *
	 * @param crl	the X509CRL to add.
	 *
	 */
	public void addCRL(X509CRL crl) throws ASN1Exception {
		if (crls == null)
			crls = new Vector();

		// Re-parsed for the same reason as certificates: encode casts to X509CRLImpl.
		if (!(crl instanceof X509CRLImpl)) {
			try {
				X509CRLImpl crlImpl = new X509CRLImpl(crl.getEncoded());
				crls.add(crlImpl);
			} catch (CRLException ex) {
				throw new ASN1Exception(ex.toString());
			}
		} else
			crls.add(crl);
	}

	/**
	 *
	 * Gets the crls.
	 *
	 * @return	the crls.
	 *
	 */
	public Enumeration getCRLs() {
		return crls == null ? new Vector().elements() : crls.elements();
	}

	/**
	 *
	 * Gets the crls.
	 *
	 * @return	the crls.
	 *
	 */
	public Vector getCRLsAsVector() {
		return crls;
	}

	/*
	 * Returns the offset of the value in the encoded rawContent, skipping its tag and length.
	 */
	private int extractValue(byte[] rawContent) {
		// Assumes a one-byte tag. For "30 05 ..." the value starts at 2; for "30 82 01 00 ..." two
		// length bytes follow, so it starts at 4; for "30 80 ..." (indefinite length) it starts at
		// 2.
		int idx=0;

		// SEQUENCE
		idx++;

		// <length>
		idx++;
		if ((rawContent[1] != (byte)0x80) &&
				((rawContent[1] & 0x80) != 0))
			idx += (rawContent[1] & 0x7F);

		return idx;
	}


	/**
	 *
	 * Encrypts and signs.
	 *
	 * @param signingSigner             Array of SigningSigners.
	 * @param contentEncAlg		the algorithm object
	 * @param sealer                    Array of Sealers.
	 * @param modeAndPadding		the mode and padding for asymmetric key encryption.
	 *
	 */
	public void signAndSeal(SigningSigner[] signingSigner, AlgorithmID contentEncAlg, Sealer[] sealer, String modeAndPadding) throws PKCS7Exception {
		this.signAndSeal(signingSigner, (SecretKey)null,
				contentEncAlg, sealer, modeAndPadding);
	}

	public void signAndSeal(SigningSigner[] signingSigner, AlgorithmID contentEncAlg, Sealer[] sealer) throws PKCS7Exception {
		this.signAndSeal(signingSigner, (SecretKey)null,
				contentEncAlg, sealer, null);
    }

	/**
	 *
	 * Encrypts and signs.
	 *
	 * @param signingSigner             Array of SigningSigners.
	 * @param skey			symmetric key, or null to generate one.
	 * @param contentEncAlg		the algorithm object
	 * @param sealer                    Array of Sealers.
	 * @param modeAndPadding    	the mode and padding for asymmetric key encryption.
	 *
	 */
	public void signAndSeal(SigningSigner[] signingSigner, SecretKey skey, AlgorithmID contentEncAlg, Sealer[] sealer, String modeAndPadding) throws PKCS7Exception {
		try {
			/////////////////////////
			// digestAlgorithms
			/////////////////////////
			// encode the content
			DEREncoder enc = new DEREncoder();
			// The digest covers only the value octets of the DER content, not its tag and length,
			// as PKCS#7 requires for the content digest.
			this.getContent().encode(enc);
			byte[] rawContent = enc.toByteArray();
			int offset = extractValue(rawContent);

			///////////////////////////////////////////////////
			// calculate messageDigests for all the algorithms
			///////////////////////////////////////////////////
			Hashtable ht = new Hashtable();
			// One digest per listed algorithm, keyed by name, so each signer finds its own; a
			// signer whose algorithm is not listed gets null.
			for (int i=0; i < this.mds.size(); i++) {
				AlgorithmID algId = (AlgorithmID) mds.elementAt(i);
				MessageDigest md = MessageDigest.getInstance(algId.getAlgName(), "Lordara");
				md.update(rawContent, offset, rawContent.length - offset);
				byte[] digest = md.digest();
				ht.put(algId.getAlgName(), digest);
			}

			//////////////////////
			// Encrypt and Sign
			//////////////////////
			// generate a secret key if none was given
			if (skey == null) {
				// The generator is named by the content-encryption algorithm, so the key fits it.
				KeyGenerator keg = KeyGenerator.getInstance(contentEncAlg.getAlgName(), "Lordara");
				skey = keg.generateKey();
			}

			// Kept for getSecretKey, whether it was given or generated.
			this.secretKey = skey;

			// Earlier signer infos are dropped; certificates are only ever appended.
			this.signerInfos = new Vector();
			for (int i=0; i < signingSigner.length; i++) {
				// to set contentType to signers
				signingSigner[i].setContentType(encryptedContentInfo.getContentType());

				// Signers receive the digest and the content-encryption key, since in this type
				// the signer's digest is itself encrypted under that key.
				signingSigner[i].encryptAndSign((byte[])ht.get(signingSigner[i].getDigestAlgorithm().getAlgName()), skey, contentEncAlg);
				this.addCertificate(signingSigner[i].getCertificate());
				signerInfos.add(signingSigner[i].getSignerInfo());
			}

			// encrypt the content
			encryptedContentInfo.setContentEncryptionAlgorithm(contentEncAlg);
			byte[] plainContent = this.getPlainContent();
			offset = extractValue(plainContent);
			// Only the value octets are encrypted, with offset and length found the same way as
			// for the digest.
			encryptedContentInfo.encrypt(skey, this.getPlainContent(), offset, plainContent.length - offset);

			// Sealed: openAndVerify accepts only this state.
			this.status = 3;

			//////////////////
			// Seal the key
			//////////////////
			byte[] rawKey = skey.getEncoded();

			// Collects each Sealer's RecipientInfo, made by the encryptKey call just before, in
			// sealer order.
			this.recipientInfos = new Vector();
			for (int i=0; i < sealer.length; i++) {
				// encrypt the secret key for the recipient
				sealer[i].encryptKey(rawKey, modeAndPadding);

				// add the recipient info
				recipientInfos.add(sealer[i].getRecipientInfo());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new PKCS7Exception(ex.toString());
		}
	}

	/**
	 *
	 * Verify a signed and enveloped(sealed) data.
	 * The returned VerifyingSigner Array should be checked expiration time
	 * of certificates.
	 *
	 * @param tm	the trust manager.
	 * @param mykey	KeyManager to open the sealed envelope
	 * @param otherkey	KeyManager to verify Certificate.
	 *
	 * @return	the array of VerifyingSigner
	 *
	 */
	public VerifyingSigner[] openAndVerify(PKCS7TrustManager tm, PKCS7KeyManager mykey, PKCS7KeyManager otherkey) throws PKCS7Exception {
		return this.openAndVerify(tm, mykey, otherkey, null);
	}

	/**
	 *
	 * Verify a signed and enveloped(sealed) data.
	 * The returned VerifyingSigner Array should be checked expiration time
	 * of certificates.
	 *
	 * @param tm	the trust manager.
	 * @param mykey	KeyManager to open the sealed envelope
	 * @param otherkey	KeyManager to verify Certificate.
	 * @param modeAndPadding	mode and padding
	 *
	 * @return	the array of VerifyingSigner
	 *
	 */
	public VerifyingSigner[] openAndVerify(PKCS7TrustManager tm, PKCS7KeyManager mykey, PKCS7KeyManager otherkey, String modeAndPadding) throws PKCS7Exception {
		// Status is 3 after decode or signAndSeal and 2 after a successful open, so an envelope
		// opens only once.
		if (3 != this.status)
			throw new PKCS7Exception("The envelope is opened");

		try {
			/////////////////////////
			// Open the key
			/////////////////////////
			byte[] rawKey = null;

			// Uses the first recipient that mykey has a private key for.
			for (int i=0; i < recipientInfos.size(); i++) {
				RecipientInfo ri = (RecipientInfo) recipientInfos.elementAt(i);

				// get a corresponding PrivateKey
				PrivateKey privKey = mykey.getPrivateKey(ri.getIssuerAndSerialNumber());

				if (privKey != null) {
					// decrypt the symmetric key
					String algName = ri.getKeyEncryptionAlgorithm().getAlgName()+(modeAndPadding != null ? modeAndPadding : "");
					Cipher cip = Cipher.getInstance(algName, "Lordara");
					cip.init(2, privKey);	// decrypt mode

					rawKey = cip.doFinal(ri.getEncryptedKey());
					break;
				} else {
					if (recipientInfos.size()-1 == i)
						throw new PKCS7Exception("KeyManager have no PrivateKey for any recipient");
				}
			}

			// The decrypted bytes become a key of the content-encryption algorithm named in the
			// EncryptedContentInfo.
			SecretKeySpec kspec = new SecretKeySpec(rawKey,
					this.encryptedContentInfo.getContentEncryptionAlgorithm().getAlgName());
			SecretKeyFactory skf = SecretKeyFactory.getInstance(this.encryptedContentInfo.getContentEncryptionAlgorithm().getAlgName(), "Lordara");
			SecretKey sk = skf.generateSecret(kspec);
			this.plainContent = this.encryptedContentInfo.decrypt(sk);

			// Set before verification, so a failed signature still leaves the envelope opened.
			this.status = 2;

			/////////////////////////+/
			// digestAlgorithms  //
			/////////////////////////+
			// encode the content
			DEREncoder enc = new DEREncoder();
			// getContent decodes the plain content, and re-encoding it in DER lets the digest run
			// over the same value octets the sender hashed.
			this.getContent().encode(enc);
			byte[] rawContent = enc.toByteArray();
			int offset = extractValue(rawContent);

			///////////////////////////////////////////////////
			// calculate messageDigests for all the algorithms
			//////////////////////////////////////////////////
			Hashtable ht = new Hashtable();
			for (int i=0; i < this.mds.size(); i++) {
				AlgorithmID algId = (AlgorithmID) mds.elementAt(i);
				MessageDigest md = MessageDigest.getInstance(algId.getAlgName(), "Lordara");
				md.update(rawContent, offset, rawContent.length - offset);
				byte[] digest = md.digest();
				ht.put(algId.getAlgName(), digest);
			}

			//////////
			// verify
			//////////
			VerifyingSigner vsigner[] = new VerifyingSigner[this.signerInfos.size()];
			for (int i=0; i < this.signerInfos.size(); i++) {
				vsigner[i] = new VerifyingSigner((SignerInfo)this.signerInfos.elementAt(i));
				// The signer's certificate is sought through otherkey and the certificates carried
				// here.
				vsigner[i].setCertificate(otherkey, this.getCertificates());

				// to set contentType to signers
				vsigner[i].setContentType(this.encryptedContentInfo.getContentType());

				// Each signer's encrypted digest is opened with the same content-encryption key
				// and checked against the recomputed digest.
				vsigner[i].decryptAndVerify((byte[])ht.get(vsigner[i].getDigestAlgorithm().getAlgName()), sk, this.encryptedContentInfo.getContentEncryptionAlgorithm());
			}			

			return vsigner;

			} catch (Exception ex) {
				ex.printStackTrace();
				throw new PKCS7Exception(ex.toString());
			}
	}
	
	/**
	 * Null until signAndSeal runs; openAndVerify does not set it.
	 */
	public SecretKey getSecretKey() {
		return secretKey;
	}
}
