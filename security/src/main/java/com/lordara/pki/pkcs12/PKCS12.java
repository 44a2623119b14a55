/*
 * Reads and writes PKCS #12 data as an in-memory store of key-certificate pairs keyed by alias,
 * plus standalone certificates. load() decodes a PFX, verifies its MAC and decrypts encrypted
 * SafeContents. It then files each bag as a certificate or a private key under its localKeyId
 * alias, and finally moves each key and the certificate with the same alias into keyPairs. store()
 * reverses this: each private key is encrypted with password-based triple DES and a fresh salt,
 * its certificate shares the same localKeyId attributes, standalone certificates go in without
 * attributes, and the PFX is MACed and DER-encoded to the stream.
 */
package com.lordara.pki.pkcs12;

import com.lordara.asn1.BERDecoder;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.Attribute;
import com.lordara.asn1.useful.Attributes;
import com.lordara.cryptox.Cipher;
import com.lordara.cryptox.SecretKeyFactory;
import com.lordara.pkcs.pkcs8.EncryptedPrivateKeyInfo;
import com.lordara.pkcs.pkcs8.PrivateKeyInfo;
import com.lordara.pkcs.pkcs8.spec.EnhancedPKCS8EncodedKeySpec;
import com.lordara.pki.INISAFEPKI;
import com.lordara.pki.util.Hex;
import com.lordara.provider.crypto.LordaraProvider;
import com.lordara.provider.crypto.spec.PBEKeySpec16;
import com.lordara.provider.pkcs.pkcs5.PBEKey;
import com.lordara.x509.X509CRLImpl;
import com.lordara.x509.X509CertImpl;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class PKCS12 {
	/**
	 * Certificates not paired with a key, keyed by alias; load() removes an entry once it is
	 * paired.
	 */
	private Hashtable certs;
	/**
	 * Maps alias to CertificateAndPrivateKey. A repeated alias replaces the earlier pair.
	 */
	private Hashtable keyPairs = new Hashtable();
	/**
	 * Shared by addCertificate() and load(), so the generated specialN aliases do not repeat
	 * within one instance.
	 */
	private int aliasCounter = 0;
	/**
	 * When non-null, load() writes any CRL bag to this file; when null, CRL bags are ignored.
	 */
	private String filename;
	
	/**
	 * Construction 
	 */
	public PKCS12() {
		this(null);
	}

	/**
	 * Construction
	 */
	public PKCS12(String filename) {
		certs = new Hashtable();
		this.filename = filename;
	}

	/**
	 * Add a pair of private key and certificate.
	 *
	 * @param alias Alias 
	 * @param key Private key
	 * @param cert Certificate
	 */
	public void addKeyPair(String alias, PrivateKey key, 
			Certificate cert) {
		keyPairs.put(alias, new CertificateAndPrivateKey(cert, key));
	}

	/**
	 * Add certificate. This is used for other public certificates not
	 * related with a private key.
	 *
	 * @param cert Certificate
	 */
	public void addCertificate(Certificate cert) {
		// The first call stores the certificate as special0, the next as special1.
		String alias = "special" + Integer.toString(aliasCounter++);
		certs.put(alias, cert);
	}

	/**
	 * Get private key by alias
	 *
	 * @param alias Alias
	 * @return Private key
	 */
	public PrivateKey getPrivateKey(String alias) {
		return null;
	}

	/**
	 * Get certificate by alias
	 *
	 * @param alias Alias
	 * @return Certificate 
	 */
	public Certificate getCertificate(String alias) {
		return null;
	}

	/**
	 * Fetch all pairs of private key and certificates.
	 *
	 * @return Enumerated pairs
	 */
	public java.util.Enumeration getKeyPairs() {
		// The values enumerated are CertificateAndPrivateKey objects.
		return keyPairs.elements();
	}

	/**
	 * Fetch all certificates.
	 */
	public java.util.Enumeration getCertificates() {
		return certs.elements();
	}

	/**
	 * Load an PKCS #12 structure.
	 *
	 * @param password Password
	 * @param is InputStream that PKCS #12 is read from
	 * @throws IOException Any I/O error
	 */
	public boolean load(char password[], java.io.InputStream is) 
			throws IOException {
		PBEKeySpec16 keySpec = null; 

		try {
			PFX pfx = new PFX();
			BERDecoder dec = new BERDecoder(is);
			pfx.decode(dec);
			// The MAC result is only returned at the end, so parsing continues whatever it is.
			boolean ret = pfx.verify(password);

			Enumeration safeEnum = pfx.elements();
			Hashtable keys = new Hashtable();

			while (safeEnum.hasMoreElements()) {
				SafeContents safe = (SafeContents)safeEnum.nextElement();

				// Mode 2 SafeContents are decrypted in place with the same password; other modes
				// are read as they are.
				switch (safe.getMode()) {
					case 2:
						// encrypted safe contents
						safe.decrypt(password);
						break;
					default:
						break;
				}

				Enumeration bagEnum = safe.elements();
				int bagIndex = 0;
				while (bagEnum.hasMoreElements()) {
					SafeBag bag = (SafeBag)bagEnum.nextElement();
					Object bagValue = bag.getBagValue();

					if (bagValue instanceof X509Certificate ||
						bagValue instanceof X509CertImpl) {
						Attributes attrs = bag.getBagAttr();
						String alias = null;

						if (attrs != null) {
							Enumeration attrEnum = attrs.elements();

							if (attrEnum.hasMoreElements()) {
								Attribute attr = (Attribute)
									attrEnum.nextElement();
								// Stops at localKeyId or at the last attribute, which is why the
								// name is checked again after the loop.
								while (!attr.getAttrName().equals("localKeyId")
										&& attrEnum.hasMoreElements()) {
									attr = (Attribute) attrEnum.nextElement();
								}
								if (attr.getAttrName().equals("localKeyId")) {
									byte[] attrValue = attr.attributeAt(0);
									ByteArrayInputStream bais =
										new ByteArrayInputStream(attrValue);
									BERDecoder attrDecoder =
										new BERDecoder(bais);
									// The attribute value is a DER OCTET STRING. Its hex dump
									// becomes the alias, so a key and a certificate sharing a
									// localKeyId get the same alias.
									byte[] keyId = attrDecoder.decodeOctetString();

									alias = Hex.dumpHex(keyId);
								} else {
									// A certificate without localKeyId gets a fresh specialN alias
									// and stays in certs as a standalone certificate.
									alias = "special" +
										Integer.toString(aliasCounter++);
								}
							} else {
								alias = "special" +
									Integer.toString(aliasCounter++);
							}
						} else {
							alias = "special" +
								Integer.toString(aliasCounter++);
						}

						X509Certificate cert = (X509Certificate)bagValue;
						this.certs.put(alias, cert);
					} else if (bagValue instanceof PrivateKeyInfo) {
						Attributes attrs = bag.getBagAttr();
						// A key without localKeyId keeps the empty alias, which the pairing step
						// skips.
						String alias = "";

						if (attrs != null) {
							Enumeration attrEnum =
								attrs.elements();

							if (attrEnum.hasMoreElements()) {
								Attribute attr = (Attribute)
									attrEnum.nextElement();
								while (!attr.getAttrName().equals("localKeyId")
										&& attrEnum.hasMoreElements()) {
									attr = (Attribute) attrEnum.nextElement();
								}
								if (attr.getAttrName().equals("localKeyId")) {
									byte[] attrValue = attr.attributeAt(0);
									ByteArrayInputStream bais =
										new ByteArrayInputStream(attrValue);
									BERDecoder attrDecoder =
										new BERDecoder(bais);
									byte[] keyId = attrDecoder.decodeOctetString();

									alias = Hex.dumpHex(keyId);
								}
							}
						}

						PrivateKeyInfo pki = (PrivateKeyInfo)bagValue;
						EnhancedPKCS8EncodedKeySpec epkcsspec =
							new EnhancedPKCS8EncodedKeySpec(
								pki.getEncoded());

						KeyFactory kf = epkcsspec.getKeyFactory();

						PrivateKey privkey =
							kf.generatePrivate(epkcsspec);

						keys.put(alias, privkey);
					} else if (bagValue instanceof EncryptedPrivateKeyInfo) {
						Attributes attrs = bag.getBagAttr();
						String alias = "";

						if (attrs != null) {
							Enumeration attrEnum =
								attrs.elements();

							if (attrEnum.hasMoreElements()) {
								Attribute attr = (Attribute)
									attrEnum.nextElement();
								while (!attr.getAttrName().equals("localKeyId")
										&& attrEnum.hasMoreElements()) {
									attr = (Attribute) attrEnum.nextElement();
								}
								if (attr.getAttrName().equals("localKeyId")) {
									byte[] attrValue = attr.attributeAt(0);
									ByteArrayInputStream bais =
										new ByteArrayInputStream(attrValue);
									BERDecoder attrDecoder =
										new BERDecoder(bais);
									byte[] keyId = attrDecoder.decodeOctetString();

									alias = Hex.dumpHex(keyId);
								}
							}
						}

						EncryptedPrivateKeyInfo epki =
							(EncryptedPrivateKeyInfo)bagValue;

						AlgorithmID aid = epki.getAlgorithmID();

						String algorithm = aid.getAlgName();
						byte[] param = aid.getParameter();
						DERDecoder paramDecoder = new DERDecoder(param);
						// Parses the PBE parameters as SEQUENCE { salt OCTET STRING, iteration
						// INTEGER }, the layout store() writes.
						int id = paramDecoder.decodeSequence();
						byte[] salt = paramDecoder.decodeOctetString();
						int iteration = paramDecoder.decodeIntegerAsInt();
						paramDecoder.endOf(id);

						// The key is decrypted with the same password that protects the MAC and
						// the encrypted SafeContents.
						keySpec = new PBEKeySpec16(password);
						SecretKeyFactory skf =
							SecretKeyFactory.getInstance(algorithm);
						SecretKey secKey = skf.generateSecret(keySpec);
						PBEParameterSpec paramSpec =
							new PBEParameterSpec(salt,iteration);

						Cipher cip = Cipher.getInstance(algorithm);
						// 2: decrypt mode
						cip.init(2, secKey, paramSpec);
						byte[] decryptedData = cip.doFinal(
							epki.getEncryptedData());

						PBEKey key = (PBEKey)secKey;
						// The derived secret is wiped as soon as decryption is done.
						key.zeroize();

						// The decrypted bytes are rebuilt into a private key through a PKCS #8 key
						// spec.
						EnhancedPKCS8EncodedKeySpec epkcsspec =
							new EnhancedPKCS8EncodedKeySpec(
								decryptedData);

						KeyFactory kf = epkcsspec.getKeyFactory();
						PrivateKey privkey =
							kf.generatePrivate(epkcsspec);

						keys.put(alias, privkey);
					} else if (bagValue instanceof java.security.cert.CRL) {
						// Writes to filename and overwrites the file, so with several CRL bags
						// only the last one remains.
						if (filename != null) {
							X509CRLImpl crl = (X509CRLImpl)bagValue;
							try (FileOutputStream fos =
									new FileOutputStream(filename)) {
								fos.write(crl.getEncoded());
							}

							byte[] data = crl.getEncoded();
						}
					} else {
						// Bags of any other type are skipped and optionally logged with their bag
						// id.
						if (INISAFEPKI.getInstance().isPrint) {
							System.out.println("Unknown: " +
								bag.getBagId());
						}
					}
				}
			}

			Enumeration keyAliases = keys.keys();

			// pair each private key with the certificate of the same alias
			while (keyAliases.hasMoreElements()) {
				String keyAlias = (String)keyAliases.nextElement();

				// Keys with the empty alias, or with no certificate under that alias, stay in the
				// local table and are dropped. Certificates without a key remain in certs.
				if (keyAlias.equals("") ||
					this.certs.get(keyAlias) == null) {
					continue;
				}

				// Removing the certificate keeps it from also being listed by getCertificates().
				Certificate cert = (Certificate)certs.remove(keyAlias);
				PrivateKey privkey = (PrivateKey)keys.remove(keyAlias);
				CertificateAndPrivateKey capk =
					new CertificateAndPrivateKey(cert, privkey);
				keyPairs.put(keyAlias, capk);
			}

			return ret;
		} catch (Exception e) {
			e.printStackTrace();
			// Every failure, including a wrong password during decryption, surfaces as an
			// IOException with the original message.
			throw new java.io.IOException(e.toString());
		} finally {
			if (keySpec != null) {
				keySpec.clearPassword();
			}
		}
	}

	/**
	 * Store a PKCS #12 structure.
	 *
	 * @param password Password
	 * @param os OutputStream that PKCS #12 is written to
	 * @throws IOException Any I/O error
	 */
	public void store(char password[], java.io.OutputStream os) 
			throws java.io.IOException {
		PBEKeySpec pbeKeySpec = null;
		PBEKeySpec16 keySpec = null;

		try {
			SafeContents privSC = new SafeContents();
			SafeContents certSC = new SafeContents();
			pbeKeySpec = new PBEKeySpec(password);

			Enumeration entries = keyPairs.keys();

			while (entries.hasMoreElements()) {
				String alias = (String)entries.nextElement();
				CertificateAndPrivateKey capk = (CertificateAndPrivateKey)
					keyPairs.get(alias);
				PrivateKey privkey = capk.getPrivateKey();

				// Each key gets its own random 20-byte salt; the iteration count is fixed at 2048.
				byte[] salt = salt(20);
				int iteration = 2048;

				// Encodes the PBE parameters as SEQUENCE { salt, iteration }, the form load()
				// parses back.
				DEREncoder enc = new DEREncoder();
				int seqId = enc.encodeSequence();
				enc.encodeOctetString(salt);
				enc.encodeInteger(iteration);
				enc.endOf(seqId);

				String algorithm = "PBEWithSHAAnd3KeyTripleDES";
				// The key's encoded form is encrypted as it is; load() rebuilds the key from these
				// bytes through a PKCS #8 key spec.
				byte[] unencryptedData = privkey.getEncoded();

				keySpec = new PBEKeySpec16(password);

				SecretKeyFactory keyFactory =
					SecretKeyFactory.getInstance(algorithm);
				SecretKey secKey = keyFactory.generateSecret(keySpec);

				AlgorithmID algorithmID =
					new AlgorithmID(algorithm, enc.toByteArray());

				PBEParameterSpec paramSpec =
					new PBEParameterSpec(salt, iteration);

				Cipher cipher = Cipher.getInstance(algorithm);
				// 1: encrypt mode
				cipher.init(1, secKey, paramSpec);

				byte[] encryptedData = cipher.doFinal(unencryptedData);
				PBEKey pbeSecret = (PBEKey)secKey;
				pbeSecret.zeroize();

				EncryptedPrivateKeyInfo epki =
					new EncryptedPrivateKeyInfo();
				epki.setEncryptedData(encryptedData);
				epki.setAlgorithmID(algorithmID);

				// localKeyId is the DER OCTET STRING of the alias bytes. After load(), an alias
				// such as "a" therefore comes back as the hex dump of byte 0x61, not as the
				// original text.
				enc = new DEREncoder();
				enc.encodeOctetString(alias.getBytes());
				Attribute attr = new Attribute("localKeyId");
				attr.add(enc.toByteArray());

				Attributes attrs = new Attributes();
				attrs.add(attr);

				privSC.addEncryptedPrivateKey(epki, attrs);

				Certificate cert = capk.getCertificate();
				// The same Attributes object is attached to both the key and its certificate, so
				// load() pairs them again.
				certSC.addCertificate(cert, attrs);
			}

			// Standalone certificates carry no attributes, so load() gives them specialN aliases.
			entries = certs.elements();
			while (entries.hasMoreElements()) {
				Certificate cert = (Certificate)entries.nextElement();
				certSC.addCertificate(cert, null);
			}

			// Only the certificate SafeContents is given an encryption algorithm here; the keys in
			// privSC are already encrypted one by one.
			certSC.setAlgorithm("PBEWithSHAAnd40BitRC2");

			// privSC comes before certSC in the authenticated safe. mac() runs before encode(), so
			// the cached content is what gets both MACed and written.
			PFX pfx = new PFX();
			pfx.addSafeContents(privSC);
			pfx.addSafeContents(certSC);
			// The MAC uses SHA1, 2048 iterations and a fresh 20-byte salt.
			pfx.setMacParameter("SHA1", 2048, salt(20));
			pfx.mac(password);

			DEREncoder enc = new DEREncoder();
			pfx.encode(enc);

			os.write(enc.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
			throw new java.io.IOException(e.toString());
		} finally {
			// Both password copies are cleared whether store succeeds or fails.
			if (pbeKeySpec != null) {
				pbeKeySpec.clearPassword();
			}

			if (keySpec != null) {
				keySpec.clearPassword();
			}
		}
	}

	/**
	 * Generate salt byte. 
	 *
	 * @param len Salt byte size
	 * @return Salt bytes
	 * @exception NoSuchAlgorithmException Cannot find a random number
	 *  generation algorithm
	 * @exception NoSuchProviderException Cannot find a provider
	 */
	private byte[] salt(int len) throws NoSuchAlgorithmException, 
			NoSuchProviderException {
		byte[] salt = new byte[len];
		// Uses the SHA-256 hash DRBG from the library's own provider; throws
		// NoSuchProviderException if that provider is not registered.
		SecureRandom secureRandom = SecureRandom.getInstance("HASHDRBGSHA256",LordaraProvider.NAME);
		secureRandom.nextBytes(salt);
		return salt;
	}
}
