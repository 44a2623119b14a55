/*
 * Models a PKCS #12 PFX: a version, an authenticated-safe ContentInfo whose Data content holds a
 * DER SEQUENCE of SafeContents, and MacData. To build one, callers add SafeContents, set the MAC
 * parameters, call mac() with the password, then call encode(). mac() caches the encoded
 * authenticated safe in content, and encode() reuses those bytes, so the MAC matches what is
 * written. decode() keeps the raw Data bytes in content and splits them into SafeContents;
 * verify() then recomputes the HMAC over those same bytes. The MAC key is derived from the
 * password, salt and iteration count with the PKCS #12 key derivation, taking 20 bytes of MAC key
 * material.
 */
package com.lordara.pki.pkcs12;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.BERDecoder;
import com.lordara.asn1.DEREncoder;
import com.lordara.cryptox.SecretKeyFactory;
import com.lordara.pkcs.pkcs7.ContentInfo;
import com.lordara.pkcs.pkcs7.Data;
import com.lordara.pkcs.pkcs7.PKCS7Factory;
import com.lordara.provider.crypto.mac.HMACKey;
import com.lordara.provider.crypto.spec.PBEKeySpec16;
import com.lordara.provider.pkcs.pkcs5.PBEKey;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchProviderException;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.Mac;
import javax.crypto.spec.PBEParameterSpec;

public class PFX implements ASN1Type {
	/**
	 * Written by encode(); decode() overwrites it with whatever version the input holds.
	 */
	private int version = 3;
	// authentication safe
	private ContentInfo authSafe;
	/**
	 * Set by the constructor. decode() fills it from the input, and mac() stores the computed
	 * digest in it.
	 */
	private MacData macData = null;
	/**
	 * Insertion order is the order of the encoded authenticated safe, and so the order of the
	 * bytes the MAC covers.
	 */
	private Vector safeContents = new Vector();
	/**
	 * Encoded authenticated safe, set by mac() and decode(). encode() builds it only while it is
	 * still null, and verify() MACs exactly these bytes, so add every SafeContents before calling
	 * mac().
	 */
	private byte[] content;
	
	/**
	 * Construction 
	 */
	public PFX() {
		authSafe = new ContentInfo();
		macData = new MacData();
	}
	
	/**
	 * Adds a SafeContents into this PFX. The SafeContents can be used
	 * to store several types of objects such as private key,
	 * public certificates and CRLs.
	 */
	public void addSafeContents(SafeContents safeContent) {
		// Does not reset content, so a PFX that was already MACed or decoded keeps its earlier
		// encoded bytes.
		safeContents.addElement(safeContent);
	}
	
	/**
	 * Encodes the safe contents in the PFX.
	 */
	private byte[] encodeAuthenticatedSafe()
			throws PKCS12Exception {
		try {
			DEREncoder enc = new DEREncoder();
			// The outer SEQUENCE wraps every SafeContents in list order; an empty list yields an
			// empty SEQUENCE.
			int id = enc.encodeSequence();

			for (int i=0; i<safeContents.size(); i++) {
				SafeContents safe = (SafeContents)safeContents.elementAt(i);
				safe.encode(enc);
			}

			enc.endOf(id);
			return enc.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including one from a SafeContents encoder, surfaces as a
			// PKCS12Exception that carries only the message text.
			throw new PKCS12Exception(e.toString());
		}
	}

	/**
	 * Decodes the safe contents of the PFX.
	 */
	private void decodeAuthenticatedSafe(byte[] bytes) throws 
		PKCS12Exception {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			BERDecoder dec = new BERDecoder(bais);
			int id = dec.decodeSequence();
			// Reads SafeContents until the SEQUENCE ends and appends them after any entries
			// already in the list.
			while (!dec.endOf(id)) {
				SafeContents safe = new SafeContents();
				safe.decode(dec);
				safeContents.addElement(safe);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new PKCS12Exception(e.toString());
		}
	}
	
	/**
	 * Returns an enumeration of the safe contents contained in this PFX.
	 *
	 * @return An enumeration of the safe contents in this PFX.
	 */
	public Enumeration elements() {
		return safeContents.elements();
	}
	
	/**
	 * BER-Encode this object.
	 * SEQUENCE {
     *    version INTEGER {v3(3)}(v3,...),
     *    authSafe ContentInfo,
     *    macData MacData OPTIONAL
  	 * }
	 */
	public void encode(ASN1Encoder enc) throws ASN1Exception {
		int id;
		id = enc.encodeSequence(true);
		enc.encodeInteger(version);

		// authSafe
		try {
			Data data = new Data();
			// A fresh ContentInfo wrapping Data is built on each call, so authSafe always reflects
			// content at encode time.
			authSafe = new ContentInfo();
			authSafe.setContent(data);
			// SafeContents are encoded here only when neither mac() nor decode() has set content.
			// Reusing the cached bytes keeps the output identical to what the MAC was computed
			// over.
			if (content == null) {
				content = encodeAuthenticatedSafe();
			}
			data.setContent(content);
			authSafe.encode(enc);

			// mac data
			if (macData != null) {
				macData.encode(enc);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ASN1Exception(e.toString());
		}
		enc.endOf(id);
	}

	/**
	 * BER-Decode this object.
	 */
	public void decode(ASN1Decoder dec) throws ASN1Exception {
		int id;
		id = dec.decodeSequence();
		version = dec.decodeIntegerAsInt();

		try {
			authSafe = new ContentInfo();
			authSafe.decode(dec);

			// Only plain data content is accepted. Any other content type, such as signed data, is
			// rejected before the safe is decoded.
			if (!authSafe.getContentType().equals(PKCS7Factory.data)) {
				throw new RuntimeException(
					"PKCS12: sign data is not yet supported");
			}

			Data data = (Data)authSafe.getContent();
			if (data == null) {
				throw new ASN1Exception("data is null");
			}
			// The raw bytes are kept so that verify() MACs exactly what was read, not a
			// re-encoding of it.
			content = data.getRawContent();
			decodeAuthenticatedSafe(content);

			// MacData is required here even though the ASN.1 marks it optional; input that ends
			// after authSafe is rejected.
			if (dec.endOf(id)) {
				throw new ASN1Exception("PKCS12: mac data is missing");
			}

			macData.decode(dec);
			boolean isMac = true;
			dec.endOf(id);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ASN1Exception(e.toString());
		}
	}

	/**
	 * Sets the mac parameters.
	 *  
	 * @param algorithm Mac digest algorithm
	 * @param iteration Mac iteration
	 * @param salt Mac salt
	 */
	public void setMacParameter(String algorithm, int iteration, byte[] salt) {
		// Replaces only the algorithm, iteration and salt; any digest already stored stays until
		// mac() runs.
		if (macData == null) {
			macData = new MacData();
		}

		macData.setAlgorithm(algorithm);
		macData.setIteration(iteration);
		macData.setSalt(salt);
	}

	/**
	 * Generate a MAC on contents in the PFX
	 *
	 * @param password Password
	 * @throws PKCS12Exception Any exception related with PKCS #12 processing
	 */
	public void mac(char password[]) throws PKCS12Exception { 
		PBEKeySpec16 keySpec = null;
		// Re-encodes the SafeContents on every call and replaces any cached or decoded bytes, so
		// the MAC covers the current list.
		content = encodeAuthenticatedSafe();
			
		try {
			if (macData == null) {
				macData = new MacData();
				macData.setAlgorithm("SHA1");
				macData.setSalt("Example.".getBytes());
				macData.setIteration(2048);
			}

			byte[] salt = macData.getSalt();
			String algorithm = macData.getAlgorithm();

			int iteration = macData.getIteration();
			keySpec = new PBEKeySpec16(password);
			SecretKeyFactory kf = 
				SecretKeyFactory.getInstance("PKCS5");	

			// The PKCS5 factory turns the password spec into a PBEKey, which the derivation below
			// consumes.
			PBEKey pbeKey = (PBEKey)kf.generateSecret(keySpec);

			PBEParameterSpec paramSpec = 
				new PBEParameterSpec(salt, iteration);

			// generate key
			PBKDFForPKCS12 pbkdf = new PBKDFForPKCS12();
			MessageDigest md = MessageDigest.getInstance(algorithm);
			// Derives 20 bytes of MAC key material from the password, salt and iteration count
			// using the MacData digest; 20 bytes equals a SHA-1 output.
			byte[] dkey = pbkdf.process(pbeKey, paramSpec, md, 20, 
				PBKDFForPKCS12.MAC_KEY_MATERIAL);
			pbeKey.zeroize();

			HMACKey secretkey = new HMACKey(dkey);

			// perform hmac
			Mac mac = null;
			try {
				// The HMAC name is built from the digest name, so SHA1 gives HMACwithSHA1. The
				// provider is requested under two spellings of its name.
				mac = Mac.getInstance("HMACwith" + algorithm,
					"Lordara");
			} catch (NoSuchProviderException nspe) {
				mac = Mac.getInstance("HMACwith" + algorithm,
					"LORDARA");
			}

			mac.init(secretkey);
			byte[] macedContent = mac.doFinal(content);

			macData.setDigest(macedContent); 
		} catch (Exception e) {
			e.printStackTrace();
			throw new PKCS12Exception(e.toString());
		} finally {
			// Runs in finally, so the password copy is cleared even when MAC generation fails.
			if (keySpec != null) {
				keySpec.clearPassword();
				keySpec = null;
			}
		}
	}

	/**
	 * Verifies the PFX.
	 *
	 * @param password Password
	 * @throws PKCS12Exception Any exception related with PKCS #12 processing
	 */
	public boolean 
			verify(char password[]) throws PKCS12Exception {
		PBEKeySpec16 keySpec = null;
		PBEKey pbeKey = null;

		try {

			// Assumes decode() or mac() has already populated macData and content.
			String algorithm = macData.getAlgorithm();
			byte[] salt = macData.getSalt();
			int iteration = macData.getIteration();

			byte[] macedContent = macData.getDigest();

			keySpec = new PBEKeySpec16(password);
			SecretKeyFactory kf = null;
			try {
				kf = SecretKeyFactory.getInstance("PKCS5", 
					"Lordara");
			} catch (NoSuchProviderException nspe) {
				kf = SecretKeyFactory.getInstance("PKCS5",
					"LORDARA");
			}

			pbeKey = (PBEKey)kf.generateSecret(keySpec);

			PBEParameterSpec paramSpec = 
				new PBEParameterSpec(salt, iteration);

			// generate key
			PBKDFForPKCS12 pbkdf = new PBKDFForPKCS12();

			MessageDigest md = MessageDigest.getInstance(algorithm);

			// Uses the same derivation as mac(). Only the same password, salt, iteration count and
			// algorithm reproduce the stored digest.
			byte[] dkey = pbkdf.process(pbeKey, paramSpec, md, 20, 
				PBKDFForPKCS12.MAC_KEY_MATERIAL);
			HMACKey secretkey = new HMACKey(dkey);

			// perform hmac
			Mac mac = null; 
			try {
				mac = Mac.getInstance("HMACwith" + algorithm, "Lordara");
			} catch (NoSuchProviderException nspe) {
				mac = Mac.getInstance("HMACwith" + algorithm, "LORDARA"); 
			}

			mac.init(secretkey);
			byte[] computedMac = mac.doFinal(content);

			// A wrong password or altered content returns false; exceptions are reserved for
			// processing failures.
			return byteArrayCompare(computedMac, macedContent);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PKCS12Exception(e.toString());
		} finally {
			if (keySpec != null) {
				keySpec.clearPassword();
			}
			
			// The password copy and the PBEKey are both wiped, whether verification succeeds,
			// fails or throws.
			if (pbeKey != null) {
				pbeKey.zeroize();
			}
		}
	}

	/**
	 * Compares two arrays of bytes.
	 */
	public static boolean byteArrayCompare(byte[] a, byte[] b) {
		// Arrays of 20 and 16 bytes compare false before any element is read. A null argument
		// throws NullPointerException.
		if (a.length != b.length) {
			return false;
		}

		for (int i=0; i<a.length; i++) {
			if (a[i] != b[i]) {
				return false;
			}
		}

		return true;
	}
}
