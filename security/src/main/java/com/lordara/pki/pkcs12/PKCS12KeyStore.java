/*
 * Implements a Java KeyStore backend in the PKCS#12 (PFX) format. Private keys are kept in memory
 * as EncryptedPrivateKeyInfo and are decrypted only when engineGetKey is called. Key entries and
 * certificate entries live in two alias-keyed tables, and a third list holds every alias for
 * listing, counting and lookups. engineLoad decodes and MAC-checks a PFX, decrypts encrypted safes
 * and turns their bags into entries, taking aliases from localKeyId attributes. engineStore writes
 * each entry back into its own SafeContents in a layout that engineLoad reads back, so the chain
 * is recovered.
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
import com.lordara.pkcs.pkcs8.spec.EnhancedPKCS8EncodedKeySpec;
import com.lordara.pki.INISAFEPKI;
import com.lordara.pki.util.Hex;
import com.lordara.provider.crypto.spec.PBEKeySpec16;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEParameterSpec;

public class PKCS12KeyStore extends KeyStoreSpi {
	
	/**
	 * Alias to PrivateKeyEntry; the key inside stays encrypted until engineGetKey.
	 */
	private Hashtable keys;
	/**
	 * Alias to CertificateEntry, holding certificates that have no private key.
	 */
	private Hashtable certs;
	
	/**
	 * Union of the aliases in both tables, with no duplicates. engineAliases, engineSize and
	 * engineContainsAlias read only this list, so every change to keys or certs must update it
	 * too. An alias used in both tables counts once.
	 */
	private Vector totalAliases;
	/**
	 * Numbers the made-up aliases for key bags without a localKeyId. It is not reset between
	 * loads, so names go specialkey0, specialkey1, and so on.
	 */
	private int specialKeyCount;
	private boolean debug = false;

	public PKCS12KeyStore() {
		keys = new Hashtable();
		certs = new Hashtable();
		
		totalAliases = new Vector();
		specialKeyCount = 0;
	}

	/**
	 * Enumerates the live vector, so later changes to the store show up in it.
	 */
	public Enumeration engineAliases() {
		return totalAliases.elements();
	}

	/**
	 * Rebuilds the alias list after engineLoad fills the tables. addToTotalAliases skips aliases
	 * already present, so aliases from earlier calls stay and none is listed twice.
	 */
	private void makeTotalAliases() {
		Enumeration certNames = certs.keys();
		Enumeration keyNames = keys.keys();
		while (certNames.hasMoreElements()) {
			addToTotalAliases((String) certNames.nextElement());
		}
		while (keyNames.hasMoreElements()) {
			addToTotalAliases((String) keyNames.nextElement());
		}
	}

	private void addToTotalAliases(String alias) {
		if (totalAliases.contains(alias) == false) {
			totalAliases.add(alias);
		}
	}

	public boolean engineContainsAlias(String alias) {
		return totalAliases.contains(alias);
	}

	/**
	 * Clears the alias from all three collections whichever table held it; an unknown alias
	 * changes nothing.
	 */
	public void engineDeleteEntry(String alias) throws KeyStoreException {
		certs.remove(alias);
		keys.remove(alias);
		totalAliases.remove(alias);
	}

	/**
	 * A certificate entry wins over a key entry with the same alias; for a key entry, element 0 of
	 * the chain (the leaf) is returned.
	 */
	public Certificate engineGetCertificate(String alias) {
		CertificateEntry certe = (CertificateEntry) certs.get(alias);
		if (certe != null) {
			return certe.getCertificate();
		} else { // trying to get key entry
			PrivateKeyEntry pke = (PrivateKeyEntry) keys.get(alias);
			if (pke == null || pke.getCertificateChain() == null)
				return null;
			Certificate chain[] = pke.getCertificateChain();
			return chain[0];
		}
	}


	/**
	 * Searches certificate entries first, then the first certificate of each key chain. Two
	 * certificates match when their encodings, turned into Strings with the default charset, are
	 * equal. A failure while encoding, or a key entry with no chain, is skipped, and the first
	 * match in Hashtable order wins.
	 */
	public String engineGetCertificateAlias(Certificate cert) {
		Enumeration e = certs.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			Certificate c = ((CertificateEntry) certs.get(key))
					.getCertificate();
			try {
				if (new String(cert.getEncoded()).equals(new String(c
						.getEncoded())) == true) {
					return key;
				}
			}
			catch (Exception ex)
			{
			// ignore error
			}
		}
		/* if do not found, check key store */
		e = keys.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			PrivateKeyEntry pke = (PrivateKeyEntry) keys.get(key);
			try {
				Certificate c = pke.getCertificateChain()[0];
				if (new String(cert.getEncoded()).equals(new String(c
						.getEncoded())) == true) {
					return key;
				}
			}
			catch (Exception ex)
			{
			// ignore error
			}
		}
	return null;
	}

	/**
	 * Only key entries carry a chain; an alias that names only a certificate entry yields null.
	 */
	public Certificate[] engineGetCertificateChain(String alias) {
		PrivateKeyEntry pke = (PrivateKeyEntry) keys
				.get(alias);
		if (pke == null)
			return null;
		return pke.getCertificateChain();
	}
	public Date engineGetCreationDate(String alias) {
		if (totalAliases.contains(alias) == false)
			return null;
		KeyStoreEntry entry = (KeyStoreEntry) keys.get(alias);
		if (entry == null) {
			entry = (KeyStoreEntry) certs.get(alias);
		}
		if (entry != null) {
			return entry.getCreationDate();
		}
		return null;
	}

	/**
	 * Gets the salt and iteration count from the key's AlgorithmID and derives a PBE secret from
	 * the password with the cipher named there. It then decrypts the PKCS#8 data and uses the
	 * KeyFactory chosen by EnhancedPKCS8EncodedKeySpec. It returns null for an alias with no key
	 * entry. Any failure except NoSuchAlgorithmException (a wrong password, bad padding or bad
	 * parameters) becomes an UnrecoverableKeyException with no detail.
	 */
	public Key engineGetKey(String alias, char[] password)
			throws NoSuchAlgorithmException, UnrecoverableKeyException {
		try {
			PrivateKeyEntry pke = (PrivateKeyEntry) keys
					.get(alias);
			if (pke == null) {
				return null;
			}

			EncryptedPrivateKeyInfo epki = pke.getPrivateKey();

			AlgorithmID aid = epki.getAlgorithmID();

			String algorithm = aid.getAlgName();
			byte priv_param[] = aid.getParameter();
			DERDecoder paramDecoder = new DERDecoder(priv_param);

			// The parameters must be SEQUENCE { OCTET STRING salt, INTEGER iterations }, the
			// layout that engineSetKeyEntry writes.
			int id = paramDecoder.decodeSequence();
			byte[] salt = paramDecoder.decodeOctetString();
			int iteration = paramDecoder.decodeIntegerAsInt();
			paramDecoder.endOf(id);

			PBEKeySpec16 keySpec = new PBEKeySpec16(password);
			SecretKeyFactory skf = SecretKeyFactory.getInstance(algorithm);

			SecretKey secKey = skf.generateSecret(keySpec);

			PBEParameterSpec paramSpec = new PBEParameterSpec(salt, iteration);
			Cipher cip = Cipher.getInstance(algorithm);

			// 2 = decrypt mode
			cip.init(2, secKey, paramSpec);

			byte[] decryptedData = cip.doFinal(epki.getEncryptedData());

			EnhancedPKCS8EncodedKeySpec epkcsspec = new EnhancedPKCS8EncodedKeySpec(
					decryptedData);
			KeyFactory kf = epkcsspec.getKeyFactory();
			return kf.generatePrivate(epkcsspec);
		}
		catch (NoSuchAlgorithmException ex) {
			throw ex;
		}
		catch (Exception ex) {
			throw new UnrecoverableKeyException();
		}
	}

	public boolean engineIsCertificateEntry(String alias) {
		return certs.containsKey(alias);
	}

	public boolean engineIsKeyEntry(String alias) {
		return keys.containsKey(alias);
	}

	/**
	 * A null stream returns at once and leaves the store unchanged. Loaded entries are added to
	 * the existing tables, so an alias that is already present is replaced. Any failure is printed
	 * and rethrown as CertificateException.
	 */
	public void engineLoad(InputStream is, char[] password) throws IOException,
			NoSuchAlgorithmException, CertificateException {

		if (is == null)
			return;

		try {
			PFX pfx = new PFX();
			BERDecoder pfxDecoder = new BERDecoder(is);

			pfx.decode(pfxDecoder);
			// The MAC is checked against a clone of the password array before any bag is read.
			pfx.verify(password.clone());

			Enumeration enu = pfx.elements();

			while (enu.hasMoreElements()) {
				SafeContents sc = (SafeContents) enu.nextElement();

				// mode 2: encrypted data, mode 1: plain data
				if (sc.getMode() == 2) {
					sc.decrypt(password);
				} else if (sc.getMode() != 1) {
					throw new IOException("format is wrong");
				}

				// The body may set i to the bag count, which ends this loop once a key has taken
				// the rest of the safe as its chain.
				for (int i = 0; i < sc.getSafeBagSize(); i++) {
					SafeBag bag = sc.getSafeBagAt(i);

					if (bag == null) {
						throw new IOException("firstbag is null");
					}

					Object bagValue = bag.getBagValue();
					if (bagValue instanceof EncryptedPrivateKeyInfo) {
						EncryptedPrivateKeyInfo epki = (EncryptedPrivateKeyInfo) bagValue;

						Attributes attrs = bag.getBagAttr();
						Enumeration attrEnum = attrs.elements();

						// If there is no localKeyId, the alias becomes specialkeyN; if there is no
						// dateOfBirth, the load time is used. When an attribute repeats, the last
						// one wins.
						String alias = "";
						Date date = new Date();
						int aliasCount = 0;
						int dateCount = 0;

						while (attrEnum.hasMoreElements()) {
							Attribute attr = (Attribute) attrEnum.nextElement();
							if (attr.getAttrName().equals("localKeyId")) {
								// Only the first value is read: a DER OCTET STRING whose bytes
								// become the alias through the default charset, the reverse of
								// what engineStore writes.
								byte attrValue[] = attr.attributeAt(0);
								ByteArrayInputStream bais = new ByteArrayInputStream(
										attrValue);
								BERDecoder attrDecoder = new BERDecoder(bais);
								byte[] aliasBytes = attrDecoder.decodeOctetString();
								alias = new String(aliasBytes);
								aliasCount++;
							}else if (attr.getAttrName().equals("dateOfBirth")) {
								byte attrValue[] = attr.attributeAt(0);
								ByteArrayInputStream bais = new ByteArrayInputStream(
										attrValue);
								BERDecoder attrDecoder = new BERDecoder(bais);
								date = attrDecoder.decodeGeneralizedTime();
								dateCount ++;
							}
						}

						if (aliasCount <= 0) {
							alias = "specialkey" + Integer.toString(specialKeyCount++);
						}

						Certificate certchain[] = null;

						// the certificates after a key that opens its safe are its chain
						if (i == 0 && sc.getSafeBagSize() > 1
								&& sc.getSafeBagAt(1).getBagValue() instanceof X509Certificate) {
							certchain = new Certificate[sc.getSafeBagSize() - 1];
							for (int j = 1; j < sc.getSafeBagSize(); j++) {
								SafeBag certBag = sc.getSafeBagAt(j);
								if (certBag == null) {
									throw new IOException("SafeBag is null");
								}

								// A bag here that is not a certificate throws ClassCastException,
								// which surfaces as CertificateException.
								X509Certificate cert = (X509Certificate) certBag.getBagValue();

								certchain[j - 1] = cert;
							}
							i = sc.getSafeBagSize();
						}

						PrivateKeyEntry pentry = new PrivateKeyEntry(
								(EncryptedPrivateKeyInfo) bagValue, certchain, date);
						keys.put(alias, pentry);
						// Progress output is controlled by a global flag, not by this class.
						if(INISAFEPKI.getInstance().isPrint) System.out.println("key entry " + alias + "  loaded");
					}else if (bagValue instanceof X509Certificate) {
		
						Attributes attrs = bag.getBagAttr();
						Enumeration attrEnum = attrs.elements();

						String alias = "";
						Date date = new Date();
						int aliasCount = 0;
						int dateCount = 0;

						while (attrEnum.hasMoreElements()) {
							Attribute attr = (Attribute) attrEnum.nextElement();
							if (attr.getAttrName().equals("localKeyId")) {
								byte attrValue[] = attr.attributeAt(0);
								ByteArrayInputStream bais = new ByteArrayInputStream(
										attrValue);
								BERDecoder attrDecoder = new BERDecoder(bais);
								byte[] aliasBytes = attrDecoder.decodeOctetString();
								alias = new String(aliasBytes);
								aliasCount++;
							}else if (attr.getAttrName().equals("dateOfBirth")) {
								byte attrValue[] = attr.attributeAt(0);
								ByteArrayInputStream bais = new ByteArrayInputStream(
										attrValue);
								BERDecoder attrDecoder = new BERDecoder(bais);
								date = attrDecoder.decodeGeneralizedTime();
								dateCount ++;
							}
						}
						X509Certificate cert = (X509Certificate) bagValue;
						// With no localKeyId, the alias is the hex SHA-1 of the certificate's
						// encoding. If hashing fails, the alias keeps its initial value.
						if (aliasCount <= 0) {
						try {
							MessageDigest md = MessageDigest.getInstance("SHA1");
							byte mdcert[] = md.digest(cert.getEncoded());
							alias = Hex.dumpHex(mdcert);
							} catch (Exception ex)
							{

							}
						}
						CertificateEntry centry = new CertificateEntry(cert, date);
						certs.put(alias, centry);
						if(INISAFEPKI.getInstance().isPrint) System.out.println("cert entry " + alias + "  loaded");
					}
				}
			}
			// Must come after every bag is read, because the alias list is built from both tables.
			makeTotalAliases();
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new CertificateException(ex.toString());
		}
	}

	/**
	 * Replaces any certificate entry under this alias and stamps it with the current time. A key
	 * entry with the same alias is left in place.
	 */
	public void engineSetCertificateEntry(String alias, Certificate cert)
			throws KeyStoreException {
		certs.put(alias, new CertificateEntry(cert, new Date()));
		addToTotalAliases(alias);
	}

	/**
	 * The bytes must be a DER EncryptedPrivateKeyInfo; it is stored without checking any password,
	 * and a decoding error becomes KeyStoreException.
	 */
	public void engineSetKeyEntry(String alias, byte[] key,
			Certificate[] chain) throws KeyStoreException {
		try {
			EncryptedPrivateKeyInfo epki = new EncryptedPrivateKeyInfo(key);
			keys
					.put(alias, new PrivateKeyEntry(epki, chain, new Date()));
			addToTotalAliases(alias);
		}
		catch (Exception ex) {
			throw new KeyStoreException(ex.toString());
		}
	}

	/**
	 * Encrypts the key under the given password with a new random 8-byte salt, 2048 iterations and
	 * PBEWithSHAAnd3KeyTripleDES. engineStore writes this encrypted form as it is, so engineGetKey
	 * needs this same password, not the store password. A key that is not a PrivateKey is
	 * rejected.
	 */
	public void engineSetKeyEntry(String alias, Key key, char[] password,
			Certificate[] chain) throws KeyStoreException {

		try {
			if (!(key instanceof PrivateKey)) {
				throw new KeyStoreException("not a Private Key");
			}
			PrivateKey privkey = (PrivateKey) key;

			byte[] salt = new byte[8];
			new SecureRandom().nextBytes(salt);
			int iteration = 2048;

			// The salt and count go into the AlgorithmID as a DER sequence, which is where
			// engineGetKey reads them back.
			DEREncoder enc = new DEREncoder();
			int seqId = enc.encodeSequence();
			enc.encodeOctetString(salt);
			enc.encodeInteger(iteration);
			enc.endOf(seqId);
			String algorithm = "PBEWithSHAAnd3KeyTripleDES";
			byte[] unencryptedData = privkey.getEncoded();

			PBEKeySpec16 keySpec = new PBEKeySpec16(password);
			SecretKeyFactory skf = SecretKeyFactory.getInstance(algorithm);
			SecretKey secKey = skf.generateSecret(keySpec);

			AlgorithmID algorithmID = new AlgorithmID(algorithm, enc.
					toByteArray());
			PBEParameterSpec paramSpec = new PBEParameterSpec(salt, iteration);
			Cipher cip = Cipher.getInstance(algorithm);

			// 1 = encrypt mode
			cip.init(1, secKey, paramSpec);

			byte[] encryptedData = cip.doFinal(unencryptedData);
			EncryptedPrivateKeyInfo epki = new EncryptedPrivateKeyInfo();
			epki.setEncryptedData(encryptedData);

			epki.setAlgorithmID(algorithmID);

			keys.put(alias, new PrivateKeyEntry(epki, chain,
												new Date()));
			addToTotalAliases(alias);
		}
		catch (KeyStoreException ex) {
			throw ex;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			throw new KeyStoreException(ex.toString());
		}
	}

	public int engineSize() {
		return totalAliases.size();
	}

	/**
	 * Each key entry becomes its own SafeContents: the encrypted key bag first, then the chain.
	 * Each certificate entry gets a SafeContents of its own. A SHA-1 MAC with 2048 iterations and
	 * a random 8-byte salt covers the result, which is DER-encoded and written to os; the stream
	 * is not closed here. Failures other than IOException are printed and wrapped in IOException.
	 */
	public void engineStore(OutputStream os, char[] password)
			throws IOException, NoSuchAlgorithmException, CertificateException {
		
		try {
			PFX pfx = new PFX();
			
			Enumeration enu = keys.keys();
			while (enu.hasMoreElements()) {
				SafeContents sc = new SafeContents();

				String alias = (String) enu.nextElement();
				PrivateKeyEntry pke = (PrivateKeyEntry) keys.get(alias);
				
				/*----Adding the encrypted key with its alias and creation date------------*/
				
				DEREncoder enc = new DEREncoder();
				// The alias bytes use the default charset, and engineLoad decodes them back the
				// same way.
				enc.encodeOctetString(alias.getBytes());
				
				Attribute localKID = new Attribute("localKeyId");
				localKID.add(enc.toByteArray());
				
				enc = new DEREncoder();
				enc.encodeGeneralizedTime(pke.getCreationDate());
				
				Attribute creationDate = new Attribute("dateOfBirth");
				creationDate.add(enc.toByteArray());

				Attributes attrs = new Attributes();

				attrs.add(localKID);
				attrs.add(creationDate);

				sc.addEncryptedPrivateKey(pke.getPrivateKey(), attrs);
				Certificate certchain[] = pke.getCertificateChain();

				// Putting the key first and the leaf right after it is what lets engineLoad take
				// these bags back as the chain.
				if (certchain != null && certchain.length != 0) {   // at least one certificate exists
									
					// The leaf carries the key's localKeyId and date; the other chain certificates
					// carry no attributes.
					sc.addCertificate(certchain[0], attrs);
					
					Attributes nullAttr = new Attributes();
					for (int i = 1; i < certchain.length; i++) {
						sc.addCertificate(certchain[i], nullAttr);
					}
				}
				pfx.addSafeContents(sc);
			}
			enu = certs.keys();
			while (enu.hasMoreElements()) {
				SafeContents sc = new SafeContents();
				String alias = (String) enu.nextElement();
				CertificateEntry certEntry = (CertificateEntry)certs
						.get(alias);
				/*----Adding the certificate with its alias and creation date------------*/
				
				DEREncoder enc = new DEREncoder();
				enc.encodeOctetString(alias.getBytes());
					
				Attribute localKID = new Attribute("localKeyId");
				localKID.add(enc.toByteArray());
				
				enc = new DEREncoder();
				enc.encodeGeneralizedTime(certEntry.getCreationDate());
				
				Attribute creationDate = new Attribute("dateOfBirth");
				creationDate.add(enc.toByteArray());

				Attributes attrs = new Attributes();

				attrs.add(localKID);
				attrs.add(creationDate);


				sc.addCertificate(certEntry.getCertificate(),attrs);
				pfx.addSafeContents(sc);

			}
			// The MAC is computed last, after every SafeContents has been added, and before
			// encoding.
			byte[] macSalt = new byte[8];
			new SecureRandom().nextBytes(macSalt);
			pfx.setMacParameter("SHA1",2048,macSalt);
			pfx.mac(password);

			DEREncoder denc = new DEREncoder();
			pfx.encode(denc);

			os.write(denc.toByteArray());
		}
		catch (IOException ex) {
			
			throw ex;
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e.toString());
		}
	}


	private class PrivKeyAndDate {
		EncryptedPrivateKeyInfo epki;

		Date date;

		public PrivKeyAndDate(EncryptedPrivateKeyInfo epki, Date date) {
			this.epki = epki;
			this.date = date;
		}

		public EncryptedPrivateKeyInfo getPrivateKey() {
			return epki;
		}

		public Date getDate() {
			return date;
		}
	}
}
