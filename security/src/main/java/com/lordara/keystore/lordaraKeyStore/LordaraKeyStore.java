package com.lordara.keystore.lordaraKeyStore;

import com.lordara.asn1.ASN1BitString;
import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.Extensions;
import com.lordara.asn1.useful.IssuerAndSerialNumber;
import com.lordara.cryptox.Mac;
import com.lordara.cryptox.SecretKey;
import com.lordara.cryptox.SecretKeyFactory;
import com.lordara.cryptox.spec.PBEKeySpec;
import com.lordara.cryptox.spec.PBEParameterSpec;
import com.lordara.keystore.EnhancedKeyStoreException;
import com.lordara.keystore.EnhancedKeyStoreSpi;
import com.lordara.pkcs.pkcs8.EncryptedPrivateKeyInfo;

import com.lordara.provider.crypto.spec.PBMAC1ParameterSpec;
import com.lordara.provider.pkcs.pkcs5.PBMAC1Data;

import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Date;

/**
 * <p>
 * LordaraKeyStore implements EnhancedKeyStoreSpi
 * It's Wrapper of TBMKeyStore for using EnhancedKeyStore.
 * </p>
 * <p>
 * <pre>
 *  LordaraKeyStore ::= SEQUENCE
 *  {
 * 	tbmkeyStore	TBMKeyStore,
 *  macAlgorithm	AlgorithmIdentifier
 *  {
 *  	{PBMAC1, PBMAC1-params}
 * 	},
 * 	mac		BIT STRING
 * }
 *  </pre>
 * </p>
 *
 * @see com.lordara.keystore.lordaraKeyStore.TBMKeyStore
 */
public class LordaraKeyStore extends EnhancedKeyStoreSpi implements ASN1Type {
	/**
	 * Public Key Entry Type 0
	 */
	public static final int PUBLIC_KEY_ENTRY = 0;
	/**
	 * Trusted Cert Type 1
	 */
	public static final int TRUSTED_CERT = 1;
	/**
	 * SecretKey Entry Type 2
	 */
	public static final int SECRET_KEY_ENTRY = 2;

	/**
	 * tbmKeyStore holds every entry and the owner, creator and extensions. The three fields are
	 * encoded in this order. The mac covers only the encoding of tbmKeyStore, so any add, remove
	 * or setter call that reaches tbmKeyStore makes a stored mac stale until mac() runs again.
	 */
	private TBMKeyStore tbmKeyStore;
	private AlgorithmID macAlgorithm;
	private ASN1BitString mac;

	/**
	 * Default Constructor
	 */
	public LordaraKeyStore() {
		tbmKeyStore = new TBMKeyStore();
		macAlgorithm = new AlgorithmID();

		try {
			// A new store gets PBMAC1 with a 24-byte random salt, 2048 iterations, HMACwithSHA1
			// and 20 as key length, which equals the SHA-1 digest size in bytes. Because the salt
			// is fresh per store, two stores with the same password derive different MAC keys.
			macAlgorithm.setAlgorithm("PBMAC1");
			AlgorithmID authAid = new AlgorithmID();
			authAid.setAlgorithm("HMACwithSHA1");
			byte[] salt = new byte[24];
			new SecureRandom().nextBytes(salt);
			PBMAC1Data data = new PBMAC1Data(salt, 2048, authAid, 20);
			DEREncoder enc = new DEREncoder();
			data.encode(enc);
			macAlgorithm.setParameter(enc.toByteArray());
		} catch (Exception e) {
			// A failure here is only printed, and construction still succeeds.
			e.printStackTrace();
		}

		// The mac starts as an empty BIT STRING. It gets a value only from mac() or decode().
		mac = new ASN1BitString();
	}

	/**
	 * Return KeyStore Type
	 */
	public String getType() {
		return "LordaraKeyStore";
	}

	/**
	 * Check the alias is in keyStore.
	 *
	 * @param alias
	 *            alias
	 * @return true of false
	 */
	public boolean containsAlias(String alias) {
		return tbmKeyStore.containsAlias(alias);
	}

	/**
	 * get Alias name with Certificate
	 *
	 * @param cert
	 *            X509v3Certificate
	 * @return alias String
	 */
	public String getCertificateAlias(Certificate cert) {
		return tbmKeyStore.getCertificateAlias(cert);
	}

	/**
	 * Return keys and certificates entries' size entries
	 */
	public int getSize() {
		return tbmKeyStore.getSize();
	}

	/**
	 * Return key entries' size in the keystore
	 */
	public int getPrivateKeySize() {
		return tbmKeyStore.getPrivateKeySize();
	}

	/**
	 * Return cert(trusted) entries' size in the keystore
	 */
	public int getCertificateSize() {
		return tbmKeyStore.getCertificateSize();
	}

	/**
	 * Return secret keys entries' size in the keystore
	 */
	public int getSecretKeySize() {
		return tbmKeyStore.getSecretKeySize();
	}

	/**
	 * Return a given alias's creation Date
	 */
	public Date getCreationDate(String alias) {
		return tbmKeyStore.getCreationDate(alias);
	}

	/**
	 * Return a private key entry's creation Date
	 */
	public Date getPrivateKeyCreationDate(byte[] subjectKeyId) {
		return tbmKeyStore.getPrivateKeyCreationDate(subjectKeyId);
	}

	/**
	 * Return a private key entry's creation Date
	 */
	public Date getPrivateKeyCreationDate(IssuerAndSerialNumber iasn) {
		return tbmKeyStore.getPrivateKeyCreationDate(iasn);
	}

	/**
	 * Return a certificate's creation Date
	 */
	public Date getCertificateCreationDate(byte[] subjectKeyId) {
		return tbmKeyStore.getCertificateCreationDate(subjectKeyId);
	}

	/**
	 * Return a certificate's creation Date
	 */
	public Date getCertificateCreationDate(IssuerAndSerialNumber iasn) {
		return tbmKeyStore.getCertificateCreationDate(iasn);
	}

	/**
	 * Return a secret key entry's creation Date
	 */
	public Date getSecretKeyCreationDate(byte[] secretKeyId) {
		return tbmKeyStore.getSecretKeyCreationDate(secretKeyId);
	}

	/**
	 * Set the Mac Algorithm
	 *
	 * @param macAlgorithm
	 *            mac algorithm
	 */
	public void setMacAlgorithm(AlgorithmID macAlgorithm) {
		// mac() and verify() both parse the parameters of this algorithm as PBMAC1Data, so it must
		// be PBMAC1 with parameters. Replacing it changes the salt, iteration count and key
		// length, so a mac computed under the old parameters no longer verifies.
		this.macAlgorithm = macAlgorithm;
	}

	/**
	 * Return the the Mac Algorithm
	 */
	public AlgorithmID getMacAlgorithm() {
		return macAlgorithm;
	}

	/**
	 * Verify the Integrity of this key store
	 *
	 * @param passwd
	 *            password
	 */
	public boolean verify(char[] passwd) throws ASN1Exception,
			EnhancedKeyStoreException {
		/* Encode the tbmKeyStore */
		byte[] input = tbmKeyStore.getEncoded();

		/* get mac Algorithm Parameter */
		byte[] macParam = macAlgorithm.getParameter();
		// Without parameters there is no salt, iteration count or key length to derive the MAC key
		// from.
		if (!macAlgorithm.hasParameter()) {
			throw new ASN1Exception("Mac algorithm parameter is not found");
		}

		/* convert ,macParam to PBMAC1Data */
		PBMAC1Data pbmacData = new PBMAC1Data(macParam);

		/* Get PBEParameterSpec for getting key */
		PBEParameterSpec pbeParam = new PBEParameterSpec(pbmacData.getSalt(),
				pbmacData.getIterationCount());

		/* Get auth Algorithm */
		AlgorithmID authAlg = pbmacData.getmessageAuthScheme();

		byte[] output;
		/* Get Mac */
		try {
			// verify() has to follow the same derivation as mac() step for step (salt, iteration
			// count, key length and auth algorithm name from the stored parameters). Otherwise a
			// correct password could never match the stored mac.
			int keysize = pbmacData.getKeyLength();

			PBMAC1ParameterSpec param = new PBMAC1ParameterSpec(pbeParam,
					authAlg.getAlgName(), keysize, null);

			// The password becomes a "PKCS5" secret key. Salt and iteration count reach the PBMAC1
			// Mac through param, so the same password and parameters always give the same mac.
			PBEKeySpec pbeKeySpec = new PBEKeySpec(passwd);
			SecretKeyFactory kf = SecretKeyFactory.getInstance("PKCS5");
			SecretKey pbeKey = kf.generateSecret(pbeKeySpec);

			/* get Mac Object */
			Mac pbmac1 = Mac.getInstance("PBMAC1");
			pbmac1.init(pbeKey, param);

			/* calculate Mac */
			output = pbmac1.doFinal(input);
		} catch (Exception e) {
			// Failures in key derivation or in the Mac, such as an unknown algorithm name, surface
			// as EnhancedKeyStoreException with the cause's text. A wrong password is not an
			// exception here. It yields a different mac, and verify returns false.
			e.printStackTrace();
			throw new EnhancedKeyStoreException(e.toString());
		}

		/* compare with the stored mac */
		if (MessageDigest.isEqual(output, mac.getAsByteArray())) {
			// MessageDigest.isEqual compares all bytes whatever the position of the first
			// difference, so the timing does not show how much of the mac matched.
			return true;
		}
		return false;
	}

	/**
	 * Calculate Mac
	 */
	public void mac(char[] passwd) throws ASN1Exception,
			EnhancedKeyStoreException {
		/* Encode the tbmKeyStore */
		byte[] input = tbmKeyStore.getEncoded();

		/* get mac Algorithm Parameter */
		byte[] macParam = macAlgorithm.getParameter();
		// Call mac() after the last change to the entries and before encode(), because encode()
		// writes the mac field as it stands. The password here is the store password, separate
		// from the per-entry passwords.
		if (!macAlgorithm.hasParameter()) {
			throw new ASN1Exception("Mac algorithm parameter is not found");
		}

		/* convert ,macParam to PBMAC1Data */
		PBMAC1Data pbmacData = new PBMAC1Data(macParam);

		/* Get PBEParameterSpec for getting key */
		PBEParameterSpec pbeParam = new PBEParameterSpec(pbmacData.getSalt(),
				pbmacData.getIterationCount());

		/* Get auth Algorithm */
		AlgorithmID authAlg = pbmacData.getmessageAuthScheme();

		/* Get Mac */
		try {
			int keysize = pbmacData.getKeyLength();

			PBMAC1ParameterSpec param = new PBMAC1ParameterSpec(pbeParam,
					authAlg.getAlgName(), keysize, null);

			PBEKeySpec pbeKeySpec = new PBEKeySpec(passwd);
			SecretKeyFactory kf = SecretKeyFactory.getInstance("PKCS5");
			SecretKey pbeKey = kf.generateSecret(pbeKeySpec);

			/* get Mac Object */
			Mac pbmac1 = Mac.getInstance("PBMAC1");
			// The derivation must stay identical to the one in verify().
			pbmac1.init(pbeKey, param);

			/* calculate Mac */
			mac.setByteArray(pbmac1.doFinal(input));

		} catch (Exception e) {
			// When any step fails, setByteArray is never reached, so the previous mac is kept.
			e.printStackTrace();
			throw new EnhancedKeyStoreException(e.toString());
		}

		return;
	}

	/**
	 * Set keyStore's owner
	 *
	 * @param owner
	 *            String
	 */
	public void setOwner(String owner) {
		// The owner lives inside tbmKeyStore and is therefore covered by the mac.
		tbmKeyStore.setOwner(owner);
	}

	/**
	 * Retrieve a key store's owner
	 */
	public String getOwner() {
		return tbmKeyStore.getOwner();
	}

	/**
	 * Set keyStore's creator
	 *
	 * @param creator
	 *            String
	 */
	public void setCreator(String creator) {
		tbmKeyStore.setCreator(creator);
	}

	/**
	 * Get key store's creator
	 */
	public String getCreator() {
		return tbmKeyStore.getCreator();
	}

	/**
	 * Get the KeyStore Extensions
	 */
	public Extensions getTBMKeyStoreExts() {
		return tbmKeyStore.getExtensions();
	}

	/**
	 * Set the KeyStore Extensions
	 */
	public void setTBMKeyStoreExts(Extensions ext) {
		// The store extensions are part of tbmKeyStore, so changing them requires a new mac().
		tbmKeyStore.setExtensions(ext);
	}

	/* EnhancedKeyStoreSpi's API */
	/**
	 * Get All aliases in a store
	 *
	 * @return aliases' string array
	 */
	public String[] getAliasList() {
		return tbmKeyStore.getAliasList();
	}

	/**
	 * Retrieve a aliases' list of a given type
	 *
	 * @param type
	 *            int type [PUBLIC_KEY_ENTRY : 0 , TRUSTED_CERT : 1,
	 *            SECRET_KEY_ENTRY : 2]
	 * @return String[] aliases
	 */
	public String[] getAliasList(int type) {
		return tbmKeyStore.getAliasList(type);
	}

	/**
	 * Return a type of a given alias
	 *
	 * @param alias
	 *            which is an alias's name
	 * @return int type of an alias
	 */
	public int getAliasType(String alias) {
		return tbmKeyStore.getAliasType(alias);
	}

	/**
	 * Retrieve a private key
	 *
	 * @param alias
	 *            which is an alias's name
	 * @param passwd
	 *            which is an alias's password
	 * @return PrivateKey
	 */
	public PrivateKey getPrivateKey(String alias, char[] passwd)
			throws EnhancedKeyStoreException {
		// passwd is this entry's own password, used to decrypt the key. It is not the store
		// password given to mac() and verify().
		return tbmKeyStore.getPrivateKey(alias, passwd);
	}

	/**
	 * Retrieve an private key
	 *
	 * @param iasn
	 *            which is an alias's Id
	 * @param passwd
	 *            which is an alias's password
	 * @return PrivateKey
	 */
	public PrivateKey getPrivateKey(IssuerAndSerialNumber iasn, char[] passwd)
			throws EnhancedKeyStoreException {
		return tbmKeyStore.getPrivateKey(iasn, passwd);
	}

	/**
	 * Retrieve an private key
	 *
	 * @param subjectKeyId
	 *            which is an alias's Id
	 * @param passwd
	 *            which is an alias's password
	 * @return PrivateKey
	 */
	public PrivateKey getPrivateKey(byte[] subjectKeyId, char[] passwd)
			throws EnhancedKeyStoreException {
		return tbmKeyStore.getPrivateKey(subjectKeyId, passwd);
	}

	/**
	 * Retrieve a certificate chain for a given alias
	 *
	 * @param alias
	 *            which is an alias's name
	 * @return Certificate Chain. The chain is array that have index of her
	 *         certificate's depth
	 */
	public Certificate[] getCertChain(String alias) {
		return tbmKeyStore.getCertChain(alias);
	}

	/**
	 * Retrieve a certificate chain
	 *
	 * @param iasn
	 *            It's IssuebrAndSerialNumber that is alias's Id
	 * @return Certificate Chain. The chain is array that have index of her
	 *         certificate's depth
	 */
	public Certificate[] getCertChain(IssuerAndSerialNumber iasn) {
		return tbmKeyStore.getCertChain(iasn);
	}

	/**
	 * Retrieve a certificate chain
	 *
	 * @param subjectKeyId
	 *            It's subject Key Identifier that is alias's Id
	 * @return Certificate Chain. The chain is array that have index of her
	 *         certificate's depth
	 */
	public Certificate[] getCertChain(byte[] subjectKeyId) {
		return tbmKeyStore.getCertChain(subjectKeyId);
	}

	/**
	 * Retrieve a alias's certificate
	 *
	 * @param alias
	 *            which is an alias's name
	 * @return a certificate whose alias is alias's name. NULL if fail
	 */
	public Certificate getCertificate(String alias) {
		return tbmKeyStore.getCertificate(alias);
	}

	/**
	 * Retrieve a alias's certificate
	 *
	 * @param iasn
	 *            which is an alias's Id
	 * @return a certificate whose alias is alias's name. NULL if fail
	 */
	public Certificate getCertificate(IssuerAndSerialNumber iasn) {
		return tbmKeyStore.getCertificate(iasn);
	}

	/**
	 * Retrieve a alias's certificate
	 *
	 * @param subjectKeyId
	 *            which is an alias's Id
	 * @return a certificate whose alias is alias's name. NULL if fail
	 */
	public Certificate getCertificate(byte[] subjectKeyId) {
		return tbmKeyStore.getCertificate(subjectKeyId);
	}

	/**
	 * Retrieve a secret key
	 *
	 * @param alias
	 *            which is an alias's name
	 * @param passwd
	 *            which is an alias's password
	 * @return Key Object
	 */
	public SecretKey getSecretKey(String alias, char[] passwd)
			throws EnhancedKeyStoreException {
		return tbmKeyStore.getSecretKey(alias, passwd);
	}

	/**
	 * Retrieve a secret key
	 *
	 * @param secretKeyId
	 *            which is an alias's id
	 * @param passwd
	 *            which is an alias's password
	 * @return Key Object
	 */
	public SecretKey getSecretKey(byte[] secretKeyId, char[] passwd)
			throws EnhancedKeyStoreException {
		return tbmKeyStore.getSecretKey(secretKeyId, passwd);
	}

	/**
	 * Remove an entry for a given alias
	 *
	 * @param alias
	 *            which is an alias's name
	 * @return true if success or false
	 */
	public boolean remove(String alias) {
		// Removing an entry changes the encoded tbmKeyStore. mac() has to be called again before
		// encoding, or verify fails.
		return tbmKeyStore.remove(alias);
	}

	/**
	 * Remove a private key entry for a given alias
	 *
	 * @param iasn
	 *            which is the alias's id
	 * @return true if success or false
	 */
	public boolean removePrivateKey(IssuerAndSerialNumber iasn) {
		return tbmKeyStore.removePrivateKey(iasn);
	}

	/**
	 * Remove a private key entry for a given alias
	 *
	 * @param subjectKeyId
	 *            which is the alias's id
	 * @return true if success or false
	 */
	public boolean removePrivateKey(byte[] subjectKeyId) {
		return tbmKeyStore.removePrivateKey(subjectKeyId);
	}

	/**
	 * Remove a trusted certificate for a given alias
	 *
	 * @param iasn
	 *            which is the alias's id
	 * @return true if success or false
	 */
	public boolean removeCertificate(IssuerAndSerialNumber iasn) {
		return tbmKeyStore.removeCertificate(iasn);
	}

	/**
	 * Remove a trusted certificate for a given alias
	 *
	 * @param subjectKeyId
	 *            which is the alias's id
	 * @return true if success or false
	 */
	public boolean removeCertificate(byte[] subjectKeyId) {
		return tbmKeyStore.removeCertificate(subjectKeyId);
	}

	/**
	 * Remove a secret key entry for a given alias
	 *
	 * @param secretKeyId
	 *            which is the alias's id
	 * @return true if success or false
	 */
	public boolean removeSecretKey(byte[] secretKeyId) {
		return tbmKeyStore.removeSecretKey(secretKeyId);
	}

	/**
	 * Get the extensions of a certain entry
	 *
	 * @param alias
	 *            which is an alias's id
	 * @return An object of com.lordara.asn1.useful.Extensions. If no alias is
	 *         exist in this object, return null
	 */
	public Extensions getKeyStoreEntryExts(String alias) {
		return tbmKeyStore.getKeyStoreEntryExts(alias);
	}

	/**
	 * Get the extensions of a certain entry
	 *
	 * @param iasn
	 *            which is an alias's ID
	 * @return An object of com.lordara.asn1.useful.Extensions. If no alias is
	 *         exist in this object, return null
	 */
	public Extensions getPrivateKeyExts(IssuerAndSerialNumber iasn) {
		return tbmKeyStore.getPrivateKeyExts(iasn);
	}

	/**
	 * Get the extensions of a certain entry
	 *
	 * @param subjectKeyId
	 *            which is an alias's ID
	 * @return An object of com.lordara.asn1.useful.Extensions. If no alias is
	 *         exist in this object, return null
	 */
	public Extensions getPrivateKeyExts(byte[] subjectKeyId) {
		return tbmKeyStore.getPrivateKeyExts(subjectKeyId);
	}

	/**
	 * Get the extensions of a certain cert entry
	 *
	 * @param iasn
	 *            which is an alias's ID
	 * @return An object of com.lordara.asn1.useful.Extensions. If no alias is
	 *         exist in this object, return null
	 */
	public Extensions getCertificateExts(IssuerAndSerialNumber iasn) {
		return tbmKeyStore.getCertificateExts(iasn);
	}

	/**
	 * Get the extensions of a certain cert entry
	 *
	 * @param subjectKeyId
	 *            which is an alias's ID
	 * @return An object of com.lordara.asn1.useful.Extensions. If no alias is
	 *         exist in this object, return null
	 */
	public Extensions getCertificateExts(byte[] subjectKeyId) {
		return tbmKeyStore.getCertificateExts(subjectKeyId);
	}

	/**
	 * Get the extensions of a certain secret key entry
	 *
	 * @param secretKeyId
	 *            which is an alias's ID
	 * @return An object of com.lordara.asn1.useful.Extensions. If no alias is
	 *         exist in this object, return null
	 */
	public Extensions getSecretKeyExts(byte[] secretKeyId) {
		return tbmKeyStore.getSecretKeyExts(secretKeyId);
	}

	/**
	 * Add a private key into keyStore
	 *
	 * @param pkey
	 *            PrivateKey
	 * @param cert
	 *            Certificate[]
	 * @param alg
	 *            Algorithm Id that is for a private key encryption
	 * @param passwd
	 *            A password for an alias
	 * @param aliasName
	 *            A alias
	 * @return true if succeed
	 */
	public boolean add(PrivateKey pkey, Certificate[] cert, AlgorithmID alg,
			char[] passwd, String aliasName, Extensions kse)
			throws EnhancedKeyStoreException {
		// Adding an entry changes the encoded tbmKeyStore. mac() has to be called again before
		// encoding, or verify fails.
		return tbmKeyStore.add(pkey, cert, alg, passwd, aliasName, kse);
	}

	/**
	 * Add a private key into keyStore
	 *
	 * @param pkey
	 *            PrivateKey
	 * @param cert
	 *            Certificate[]
	 * @param alg
	 *            Algorithm Id that is for a private key encryption
	 * @param passwd
	 *            A password for an alias
	 * @param aliasName
	 *            A alias
	 * @return true if succeed
	 */
	public boolean add(PrivateKey pkey, Certificate[] cert, AlgorithmID alg,
			char[] passwd, String aliasName) throws EnhancedKeyStoreException {
		// The overloads without kse pass null as the entry extensions.
		return tbmKeyStore.add(pkey, cert, alg, passwd, aliasName, null);
	}

	/**
	 * Add a private key into keyStore
	 *
	 * @param peki
	 *            encrypted private key
	 * @param cert
	 *            Certificate[]
	 * @param aliasName
	 *            A alias
	 * @return true if succeed
	 */
	public boolean add(EncryptedPrivateKeyInfo peki, Certificate[] cert,
			String aliasName, Extensions kse) {
		// The key arrives already encrypted, so this overload takes no password and declares no
		// EnhancedKeyStoreException.
		return tbmKeyStore.add(peki, cert, aliasName, kse);
	}

	/**
	 * Add a private key into keyStore
	 *
	 * @param peki
	 *            encrypted private key
	 * @param cert
	 *            Certificate[]
	 * @param aliasName
	 *            A alias
	 * @return true if succeed
	 */
	public boolean add(EncryptedPrivateKeyInfo peki, Certificate[] cert,
			String aliasName) {
		return tbmKeyStore.add(peki, cert, aliasName, null);
	}

	/**
	 * Add a certificate into keyStore
	 *
	 * @param cert
	 *            Certificate
	 * @param aliasName
	 *            A alias
	 * @return true if succeed
	 */
	public boolean add(Certificate cert, String aliasName, Extensions kse) {
		return tbmKeyStore.add(cert, aliasName, kse);
	}

	/**
	 * Add a certificate into keyStore
	 *
	 * @param cert
	 *            Certificate
	 * @param aliasName
	 *            A alias
	 * @return true if succeed
	 */
	public boolean add(Certificate cert, String aliasName) {
		return tbmKeyStore.add(cert, aliasName, null);
	}

	/**
	 * Add a secret key into keyStore
	 *
	 * @param key
	 *            SecretKey
	 * @param skid
	 *            the key's SubjectKeyId
	 * @param aid
	 *            encryption algorithm
	 * @param passwd
	 *            password
	 * @param aliasName
	 *            A alias
	 * @return true if succeed
	 */
	public boolean add(SecretKey key, byte[] skid, AlgorithmID aid,
			char[] passwd, String aliasName, Extensions kse)
			throws EnhancedKeyStoreException {
		return tbmKeyStore.add(key, skid, aid, passwd, aliasName, kse);
	}

	/**
	 * Add a secret key into keyStore
	 *
	 * @param key
	 *            SecretKey
	 * @param skid
	 *            the key's SubjectKeyId
	 * @param aid
	 *            encryption algorithm
	 * @param passwd
	 *            password
	 * @param aliasName
	 *            A alias
	 * @return true if succeed
	 */
	public boolean add(SecretKey key, byte[] skid, AlgorithmID aid,
			char[] passwd, String aliasName) throws EnhancedKeyStoreException {
		return tbmKeyStore.add(key, skid, aid, passwd, aliasName, null);
	}

	/**
	 * Add a secret key into keyStore
	 *
	 * @param encKey
	 *            byte array that has encrypted key
	 * @param skid
	 *            the key's SubjectKeyId
	 * @param aid
	 *            encryption algorithm
	 * @param aliasName
	 *            A alias
	 * @return true if succeed
	 */
	public boolean add(byte[] encKey, byte[] skid, AlgorithmID aid,
			String aliasName, Extensions kse) {
		// The secret key arrives already encrypted under aid, so no password is taken here.
		return tbmKeyStore.add(encKey, skid, aid, aliasName, kse);
	}

	/**
	 * Add a secret key into keyStore
	 *
	 * @param encKey
	 *            byte array that has encrypted key
	 * @param skid
	 *            the key's SubjectKeyId
	 * @param aid
	 *            encryption algorithm
	 * @param aliasName
	 *            A alias
	 * @return true if succeed
	 */
	public boolean add(byte[] encKey, byte[] skid, AlgorithmID aid,
			String aliasName) {
		return tbmKeyStore.add(encKey, skid, aid, aliasName, null);
	}

	/**
	 * encode the key store
	 *
	 * @param enc
	 *            encoder that will encode the key store
	 */
	public void encode(ASN1Encoder enc) throws ASN1Exception {
		// The field order must match decode() and the SEQUENCE in the class comment: tbmKeyStore,
		// macAlgorithm, mac. The mac is written as stored and is not recomputed here.
		int id = enc.encodeSequence();

		/* TBMKeyStore encoding */
		tbmKeyStore.encode(enc);

		/* macAlgorithm Encoding */
		macAlgorithm.encode(enc);

		/* mac encoding */
		enc.encodeBitString(mac);

		enc.endOf(id);
	}

	/**
	 * decode the key store
	 *
	 * @param dec
	 *            decoder that will decode the key store
	 */
	public void decode(ASN1Decoder dec) throws ASN1Exception {
		// decode replaces macAlgorithm and mac with the stored values. It does not check the mac,
		// so verify(passwd) has to be called separately.
		int id = dec.decodeSequence();

		/* TBMKeyStore decoding */
		tbmKeyStore.decode(dec);

		/* macAlgorithm Decoding */
		macAlgorithm.decode(dec);

		/* mac decoding */
		mac = dec.decodeBitString();

		dec.endOf(id);
	}

	/**
	 * Get the object that impliments this LordaraKeyStore
	 */
	public Object getImplimentation() {
		return this;
	}
}
