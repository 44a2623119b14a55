/*
 * Keeps key store entries in one insertion-ordered list and encodes or decodes the whole store as
 * a single DER structure. Each entry has a type tag, an alias that add keeps unique, a creation
 * date, optional extensions and a payload for its type: a PublicKeyEntry, a certificate, or an
 * encrypted secret key with its PBE algorithm. Lookups scan the list linearly by alias, by issuer
 * and serial number, or by key identifier. Small null-propagating helpers turn a missing entry
 * into a null result. Secret keys are held encrypted and are decrypted only when fetched with a
 * password.
 */
package com.lordara.keystore.lordaraKeyStore;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.Extensions;
import com.lordara.asn1.useful.IssuerAndSerialNumber;
import com.lordara.asn1.useful.Time;
import com.lordara.cryptox.SecretKey;
import com.lordara.cryptox.spec.PBEKeySpec;
import com.lordara.cryptox.spec.SecretKeySpec;
import com.lordara.keystore.EnhancedKeyStoreException;
import com.lordara.pkcs.pkcs8.EncryptedPrivateKeyInfo;
import com.lordara.x509.X509CertImpl;
import com.lordara.x509.extensions.SubjectKeyIdentifier;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

/**
 * <p>
 * The key store that LordaraKeyStore wraps and MACs: private keys with their
 * certificate chains (PublicKeyEntry), trusted certificates and
 * password-encrypted secret keys, each under an alias.
 * </p>
 * <pre>
 * TBMKeyStore ::= SEQUENCE {
 *     owner       OCTET STRING,   -- UTF-8, empty when not set
 *     creator     OCTET STRING,   -- UTF-8, empty when not set
 *     entries     SEQUENCE OF KeyStoreEntry,
 *     extensions  Extensions OPTIONAL
 * }
 * KeyStoreEntry ::= SEQUENCE {
 *     type        INTEGER,        -- 0 private key, 1 trusted cert, 2 secret key
 *     alias       OCTET STRING,   -- UTF-8
 *     created     Time,
 *     entry       PublicKeyEntry | Certificate | SecretKeyEntry,
 *     extensions  Extensions OPTIONAL
 * }
 * SecretKeyEntry ::= SEQUENCE {
 *     secretKeyId   OCTET STRING,
 *     keyAlgorithm  OCTET STRING,   -- "RAW" when added already encrypted
 *     encAlgorithm  AlgorithmIdentifier,
 *     encryptedKey  OCTET STRING
 * }
 * </pre>
 */
public class TBMKeyStore implements ASN1Type {
	/**
	 * encode writes these values as the entry type INTEGER, and decode compares the read value
	 * against them.
	 */
	private static final int PUBLIC_KEY_ENTRY = LordaraKeyStore.PUBLIC_KEY_ENTRY;
	private static final int TRUSTED_CERT = LordaraKeyStore.TRUSTED_CERT;
	private static final int SECRET_KEY_ENTRY = LordaraKeyStore.SECRET_KEY_ENTRY;

	/**
	 * A null owner or creator is encoded as an empty OCTET STRING, and an empty one decodes to
	 * null, so "" comes back as null after a round trip.
	 */
	private String owner;
	private String creator;
	/**
	 * Store-level extensions, written after the entries only when non-null.
	 */
	private Extensions extensions;
	/**
	 * Holds entries of all three types in insertion order, which is also the encoding order and
	 * the order in which lookups meet their first match.
	 */
	private Vector entries = new Vector();

	/** One entry of the store. */
	private static class Entry {
		int type;
		String alias;
		/**
		 * Defaults to the time the entry object is made; decode overwrites it with the stored
		 * Time.
		 */
		Date date = new Date();
		Extensions exts;
		/**
		 * Set only for PUBLIC_KEY_ENTRY; cert only for TRUSTED_CERT; skid, keyAlg, encAlg and
		 * encKey only for SECRET_KEY_ENTRY.
		 */
		PublicKeyEntry key;
		Certificate cert;
		byte[] skid;
		String keyAlg;
		AlgorithmID encAlg;
		byte[] encKey;

		Entry(int type, String alias, Extensions exts) {
			this.type = type;
			this.alias = alias;
			this.exts = exts;
		}
	}

	/**
	 * @return the issuer and serial number of an X.509 certificate, else null
	 */
	public static IssuerAndSerialNumber getIssuerAndSerialNumber(Certificate cert) {
		// Any other certificate type, and null, fail the instanceof test and give null.
		if (!(cert instanceof X509Certificate))
			return null;
		IssuerAndSerialNumber iasn = new IssuerAndSerialNumber();
		iasn.set((X509Certificate) cert);
		return iasn;
	}

	/**
	 * @return the certificate's subject key identifier extension, or else the
	 *         SHA-1 of its public key bits
	 */
	public static byte[] getSubjectKeyIdentifier(Certificate cert) {
		try {
			byte[] ext = cert instanceof X509Certificate ?
				((X509Certificate) cert).getExtensionValue("2.5.29.14") : null;
			if (ext != null)
				return new SubjectKeyIdentifier(ext).getKID();
			return new SubjectKeyIdentifier(cert.getPublicKey()).getKID();
		} catch (Exception e) {
			// Any failure, including a null certificate, gives null rather than an exception.
			return null;
		}
	}

	/**
	 * A negative type matches every type, and the first entry in list order with an equal alias
	 * wins.
	 */
	private Entry find(String alias, int type) {
		for (int i = 0; i < entries.size(); i++) {
			Entry e = (Entry) entries.elementAt(i);
			if (e.alias.equals(alias) && (type < 0 || e.type == type))
				return e;
		}
		return null;
	}

	private Entry find(IssuerAndSerialNumber iasn, int type) {
		for (int i = 0; i < entries.size(); i++) {
			Entry e = (Entry) entries.elementAt(i);
			if (e.type != type)
				continue;
			// Private key entries are matched against the issuer name and serial number kept in
			// their PublicKeyEntry; other types are matched against values derived from their
			// certificate on each call.
			boolean match = type == PUBLIC_KEY_ENTRY
				? iasn.getName().equals(e.key.issuer)
					&& iasn.getSerialNumber().equals(e.key.serialNubmer)
				: iasn.equals(getIssuerAndSerialNumber(e.cert));
			if (match)
				return e;
		}
		return null;
	}

	private Entry find(byte[] id, int type) {
		for (int i = 0; i < entries.size(); i++) {
			Entry e = (Entry) entries.elementAt(i);
			if (e.type != type)
				continue;
			// A trusted certificate's identifier is recomputed on every comparison, possibly as a
			// SHA-1 of its public key. Arrays.equals treats two null arrays as equal, so a null id
			// matches an entry whose identifier is null.
			byte[] eid = type == PUBLIC_KEY_ENTRY ? e.key.subjectKeyId
				: type == SECRET_KEY_ENTRY ? e.skid : getSubjectKeyIdentifier(e.cert);
			if (Arrays.equals(id, eid))
				return e;
		}
		return null;
	}

	private int count(int type) {
		int n = 0;
		for (int i = 0; i < entries.size(); i++) {
			if (((Entry) entries.elementAt(i)).type == type)
				n++;
		}
		return n;
	}

	/**
	 * These helpers return null for a missing entry, so each public getter passes the result of
	 * find straight through.
	 */
	private static Date date(Entry e) {
		return e == null ? null : e.date;
	}

	private static Extensions exts(Entry e) {
		return e == null ? null : e.exts;
	}

	private static PrivateKey privateKey(Entry e, char[] passwd)
			throws EnhancedKeyStoreException {
		return e == null ? null : e.key.getPrivateKey(passwd);
	}

	private static Certificate[] chain(Entry e) {
		return e == null ? null : e.key.getCertChain();
	}

	/** The certificate of a private key or trusted certificate entry. */
	private static Certificate certificate(Entry e) {
		if (e == null || e.type == SECRET_KEY_ENTRY)
			return null;
		// For a private key entry, the first element of its chain is the certificate returned.
		return e.type == TRUSTED_CERT ? e.cert : e.key.getCertChain()[0];
	}

	private static SecretKey secretKey(Entry e, char[] passwd)
			throws EnhancedKeyStoreException {
		if (e == null)
			return null;
		// Mode 2 reverses the mode 1 used when the key was added, and a wrong password or damaged
		// data throws from crypt. The key's algorithm name is the one recorded at add time, which
		// is "RAW" for keys added already encrypted.
		return new SecretKeySpec(crypt(2, e.encAlg, passwd, e.encKey), e.keyAlg);
	}

	private boolean remove(Entry e) {
		// removeElement takes out the first element equal to e; Entry does not override equals, so
		// that is this very entry.
		return e != null && entries.removeElement(e);
	}

	private boolean add(Entry e) {
		// The alias is checked against entries of every type, so a key and a trusted certificate
		// cannot share one.
		if (containsAlias(e.alias))
			return false;
		entries.addElement(e);
		return true;
	}

	/** PBE with the algorithm's parameters (salt, iteration count, ...). */
	private static byte[] crypt(int mode, AlgorithmID alg, char[] passwd,
			byte[] input) throws EnhancedKeyStoreException {
		// Every failure in building or running the cipher becomes an EnhancedKeyStoreException
		// carrying the text of the original exception.
		try {
			return EncryptedPrivateKeyInfo.cipher(mode, alg, new PBEKeySpec(passwd))
					.doFinal(input);
		} catch (Exception e) {
			throw new EnhancedKeyStoreException(e.toString());
		}
	}

	public boolean containsAlias(String alias) {
		return find(alias, -1) != null;
	}

	/**
	 * @return the alias of a trusted certificate or of a private key whose
	 *         certificate is cert, else null
	 */
	public String getCertificateAlias(Certificate cert) {
		for (int i = 0; i < entries.size(); i++) {
			Entry e = (Entry) entries.elementAt(i);
			// Secret key entries give a null certificate and never match, and the first matching
			// entry in list order wins.
			if (cert.equals(certificate(e)))
				return e.alias;
		}
		return null;
	}

	/**
	 * Counts entries of every type.
	 */
	public int getSize() {
		return entries.size();
	}

	public int getPrivateKeySize() {
		return count(PUBLIC_KEY_ENTRY);
	}

	public int getCertificateSize() {
		return count(TRUSTED_CERT);
	}

	public int getSecretKeySize() {
		return count(SECRET_KEY_ENTRY);
	}

	public Date getCreationDate(String alias) {
		return date(find(alias, -1));
	}

	public Date getPrivateKeyCreationDate(byte[] subjectKeyId) {
		return date(find(subjectKeyId, PUBLIC_KEY_ENTRY));
	}

	public Date getPrivateKeyCreationDate(IssuerAndSerialNumber iasn) {
		return date(find(iasn, PUBLIC_KEY_ENTRY));
	}

	public Date getCertificateCreationDate(byte[] subjectKeyId) {
		return date(find(subjectKeyId, TRUSTED_CERT));
	}

	public Date getCertificateCreationDate(IssuerAndSerialNumber iasn) {
		return date(find(iasn, TRUSTED_CERT));
	}

	public Date getSecretKeyCreationDate(byte[] secretKeyId) {
		return date(find(secretKeyId, SECRET_KEY_ENTRY));
	}

	/**
	 * @return the DER encoding of this store
	 */
	public byte[] getEncoded() throws ASN1Exception {
		DEREncoder enc = new DEREncoder();
		encode(enc);
		return enc.toByteArray();
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getOwner() {
		return owner;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getCreator() {
		return creator;
	}

	public Extensions getExtensions() {
		return extensions;
	}

	public void setExtensions(Extensions extensions) {
		this.extensions = extensions;
	}

	public String[] getAliasList() {
		return getAliasList(-1);
	}

	/**
	 * @param type 0 private key, 1 trusted certificate, 2 secret key, or -1 for all
	 */
	public String[] getAliasList(int type) {
		Vector list = new Vector();
		for (int i = 0; i < entries.size(); i++) {
			Entry e = (Entry) entries.elementAt(i);
			if (type < 0 || e.type == type)
				list.addElement(e.alias);
		}
		String[] aliases = new String[list.size()];
		list.copyInto(aliases);
		return aliases;
	}

	/**
	 * @return the type of the alias's entry, -1 when there is none
	 */
	public int getAliasType(String alias) {
		Entry e = find(alias, -1);
		return e == null ? -1 : e.type;
	}

	public PrivateKey getPrivateKey(String alias, char[] passwd)
			throws EnhancedKeyStoreException {
		return privateKey(find(alias, PUBLIC_KEY_ENTRY), passwd);
	}

	public PrivateKey getPrivateKey(IssuerAndSerialNumber iasn, char[] passwd)
			throws EnhancedKeyStoreException {
		return privateKey(find(iasn, PUBLIC_KEY_ENTRY), passwd);
	}

	public PrivateKey getPrivateKey(byte[] subjectKeyId, char[] passwd)
			throws EnhancedKeyStoreException {
		return privateKey(find(subjectKeyId, PUBLIC_KEY_ENTRY), passwd);
	}

	public Certificate[] getCertChain(String alias) {
		return chain(find(alias, PUBLIC_KEY_ENTRY));
	}

	public Certificate[] getCertChain(IssuerAndSerialNumber iasn) {
		return chain(find(iasn, PUBLIC_KEY_ENTRY));
	}

	public Certificate[] getCertChain(byte[] subjectKeyId) {
		return chain(find(subjectKeyId, PUBLIC_KEY_ENTRY));
	}

	/**
	 * Looks across all types, so a secret key alias gives null.
	 */
	public Certificate getCertificate(String alias) {
		return certificate(find(alias, -1));
	}

	public Certificate getCertificate(IssuerAndSerialNumber iasn) {
		Entry e = find(iasn, PUBLIC_KEY_ENTRY);
		// Private key entries are searched before trusted certificates, so a certificate stored
		// both ways is returned from the key entry.
		return certificate(e != null ? e : find(iasn, TRUSTED_CERT));
	}

	public Certificate getCertificate(byte[] subjectKeyId) {
		Entry e = find(subjectKeyId, PUBLIC_KEY_ENTRY);
		return certificate(e != null ? e : find(subjectKeyId, TRUSTED_CERT));
	}

	public SecretKey getSecretKey(String alias, char[] passwd)
			throws EnhancedKeyStoreException {
		return secretKey(find(alias, SECRET_KEY_ENTRY), passwd);
	}

	public SecretKey getSecretKey(byte[] secretKeyId, char[] passwd)
			throws EnhancedKeyStoreException {
		return secretKey(find(secretKeyId, SECRET_KEY_ENTRY), passwd);
	}

	public boolean remove(String alias) {
		// Removes the entry whatever its type; the result is false when no alias matched.
		return remove(find(alias, -1));
	}

	public boolean removePrivateKey(IssuerAndSerialNumber iasn) {
		return remove(find(iasn, PUBLIC_KEY_ENTRY));
	}

	public boolean removePrivateKey(byte[] subjectKeyId) {
		return remove(find(subjectKeyId, PUBLIC_KEY_ENTRY));
	}

	public boolean removeCertificate(IssuerAndSerialNumber iasn) {
		return remove(find(iasn, TRUSTED_CERT));
	}

	public boolean removeCertificate(byte[] subjectKeyId) {
		return remove(find(subjectKeyId, TRUSTED_CERT));
	}

	public boolean removeSecretKey(byte[] secretKeyId) {
		return remove(find(secretKeyId, SECRET_KEY_ENTRY));
	}

	public Extensions getKeyStoreEntryExts(String alias) {
		return exts(find(alias, -1));
	}

	public Extensions getPrivateKeyExts(IssuerAndSerialNumber iasn) {
		return exts(find(iasn, PUBLIC_KEY_ENTRY));
	}

	public Extensions getPrivateKeyExts(byte[] subjectKeyId) {
		return exts(find(subjectKeyId, PUBLIC_KEY_ENTRY));
	}

	public Extensions getCertificateExts(IssuerAndSerialNumber iasn) {
		return exts(find(iasn, TRUSTED_CERT));
	}

	public Extensions getCertificateExts(byte[] subjectKeyId) {
		return exts(find(subjectKeyId, TRUSTED_CERT));
	}

	public Extensions getSecretKeyExts(byte[] secretKeyId) {
		return exts(find(secretKeyId, SECRET_KEY_ENTRY));
	}

	/**
	 * Adds a private key, encrypted with alg and passwd, with its chain.
	 * @return false when the alias is taken
	 */
	public boolean add(PrivateKey pkey, Certificate[] cert, AlgorithmID alg,
			char[] passwd, String aliasName, Extensions kse)
			throws EnhancedKeyStoreException {
		Entry e = new Entry(PUBLIC_KEY_ENTRY, aliasName, kse);
		// The PublicKeyEntry is built, and may throw, before add checks whether the alias is free.
		e.key = new PublicKeyEntry(pkey, cert, alg, passwd);
		return add(e);
	}

	/**
	 * Adds an encrypted private key with its chain.
	 * @return false when the alias is taken
	 */
	public boolean add(EncryptedPrivateKeyInfo peki, Certificate[] cert,
			String aliasName, Extensions kse) {
		Entry e = new Entry(PUBLIC_KEY_ENTRY, aliasName, kse);
		e.key = new PublicKeyEntry(peki, cert);
		return add(e);
	}

	/**
	 * Adds a trusted certificate.
	 * @return false when the alias is taken
	 */
	public boolean add(Certificate cert, String aliasName, Extensions kse) {
		Entry e = new Entry(TRUSTED_CERT, aliasName, kse);
		e.cert = cert;
		return add(e);
	}

	/**
	 * Adds a secret key, encrypted with aid and passwd.
	 * @return false when the alias is taken
	 */
	public boolean add(SecretKey key, byte[] skid, AlgorithmID aid,
			char[] passwd, String aliasName, Extensions kse)
			throws EnhancedKeyStoreException {
		Entry e = new Entry(SECRET_KEY_ENTRY, aliasName, kse);
		e.skid = skid;
		e.keyAlg = key.getAlgorithm();
		// The entry keeps a clone of aid rather than the caller's object.
		e.encAlg = (AlgorithmID) aid.clone();
		// Mode 1 encrypts the key's encoded bytes; this runs before the alias check, so a taken
		// alias still pays for it and can still throw.
		e.encKey = crypt(1, aid, passwd, key.getEncoded());
		return add(e);
	}

	/**
	 * Adds a secret key already encrypted with aid; it comes back as a RAW key.
	 * @return false when the alias is taken
	 */
	public boolean add(byte[] encKey, byte[] skid, AlgorithmID aid,
			String aliasName, Extensions kse) {
		Entry e = new Entry(SECRET_KEY_ENTRY, aliasName, kse);
		e.skid = skid;
		// The real algorithm is unknown here, so getSecretKey returns a key labelled "RAW" for
		// this entry.
		e.keyAlg = "RAW";
		e.encAlg = aid;
		e.encKey = encKey;
		return add(e);
	}

	private static byte[] utf8(String s) {
		return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
	}

	private static String string(byte[] b) {
		// Empty bytes map back to null, which undoes what utf8 does for null.
		return b.length == 0 ? null : new String(b, StandardCharsets.UTF_8);
	}

	public void encode(ASN1Encoder enc) throws ASN1Exception {
		// Fields go out in the order decode reads them: owner, creator, the entry list, then the
		// optional store extensions.
		int id = enc.encodeSequence();
		enc.encodeOctetString(utf8(owner));
		enc.encodeOctetString(utf8(creator));
		int seqId = enc.encodeSequenceOf();
		for (int i = 0; i < entries.size(); i++) {
			Entry e = (Entry) entries.elementAt(i);
			int entryId = enc.encodeSequence();
			enc.encodeInteger(e.type);
			enc.encodeOctetString(utf8(e.alias));
			new Time(e.date).encode(enc);
			if (e.type == PUBLIC_KEY_ENTRY) {
				e.key.encode(enc);
			} else if (e.type == TRUSTED_CERT) {
				try {
					// The certificate is re-read from its encoding so that any Certificate
					// implementation can be written, and a failure there becomes an ASN1Exception.
					new X509CertImpl(e.cert.getEncoded()).encode(enc);
				} catch (Exception ex) {
					throw new ASN1Exception(ex.toString());
				}
			} else {
				// Any type other than the two above is written in the secret-key layout, which
				// matches the else branch in decode.
				int skId = enc.encodeSequence();
				enc.encodeOctetString(e.skid);
				enc.encodeOctetString(utf8(e.keyAlg));
				e.encAlg.encode(enc);
				enc.encodeOctetString(e.encKey);
				enc.endOf(skId);
			}
			// Absent entry extensions are left out, and decode detects them by checking whether
			// the entry sequence has ended.
			if (e.exts != null)
				e.exts.encode(enc);
			enc.endOf(entryId);
		}
		enc.endOf(seqId);
		if (extensions != null)
			extensions.encode(enc);
		enc.endOf(id);
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		int id = dec.decodeSequence();
		owner = string(dec.decodeOctetString());
		creator = string(dec.decodeOctetString());
		// Existing entries are dropped before reading, so decode replaces rather than merges.
		// Owner and creator are already overwritten by this point, so a failure partway leaves the
		// store partly replaced.
		entries.removeAllElements();
		int seqId = dec.decodeSequenceOf();
		while (!dec.endOf(seqId)) {
			int entryId = dec.decodeSequence();
			int type = dec.decodeIntegerAsInt();
			// The alias is decoded directly, not through string(), so an empty alias stays ""
			// instead of becoming null.
			Entry e = new Entry(type, new String(dec.decodeOctetString(),
					StandardCharsets.UTF_8), null);
			Time time = new Time();
			time.decode(dec);
			e.date = time.getTime();
			if (type == PUBLIC_KEY_ENTRY) {
				e.key = new PublicKeyEntry();
				e.key.decode(dec);
			} else if (type == TRUSTED_CERT) {
				X509CertImpl cert = new X509CertImpl();
				cert.decode(dec);
				e.cert = cert;
			} else {
				int skId = dec.decodeSequence();
				e.skid = dec.decodeOctetString();
				e.keyAlg = string(dec.decodeOctetString());
				e.encAlg = new AlgorithmID();
				e.encAlg.decode(dec);
				e.encKey = dec.decodeOctetString();
				dec.endOf(skId);
			}
			// Content left before the end of the entry can only be its extensions.
			if (!dec.endOf(entryId)) {
				e.exts = new Extensions();
				e.exts.decode(dec);
				dec.endOf(entryId);
			}
			entries.addElement(e);
		}
		// Reset first, so extensions from an earlier state do not survive when the encoding has
		// none.
		extensions = null;
		if (!dec.endOf(id)) {
			extensions = new Extensions();
			extensions.decode(dec);
			dec.endOf(id);
		}
	}
}
