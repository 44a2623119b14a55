package com.lordara.keystore;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.Extensions;
import com.lordara.asn1.useful.IssuerAndSerialNumber;
import com.lordara.cryptox.SecretKey;
import com.lordara.pkcs.pkcs8.EncryptedPrivateKeyInfo;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Date;

/**
 * The API of an enhanced key store: private keys with their certificate
 * chains, trusted certificates and secret keys, found by alias, by issuer
 * and serial number or by key identifier, with extensions and a MAC over
 * the whole store. Entry types: 0 private key, 1 trusted certificate,
 * 2 secret key.
 */
public abstract class EnhancedKeyStoreSpi {

	public abstract String getType();
	public abstract boolean containsAlias(String alias);
	public abstract String getCertificateAlias(Certificate cert);
	public abstract int getSize();
	public abstract int getPrivateKeySize();
	public abstract int getCertificateSize();
	public abstract int getSecretKeySize();

	public abstract Date getCreationDate(String alias);
	public abstract Date getPrivateKeyCreationDate(byte[] subjectKeyId);
	public abstract Date getPrivateKeyCreationDate(IssuerAndSerialNumber iasn);
	public abstract Date getCertificateCreationDate(byte[] subjectKeyId);
	public abstract Date getCertificateCreationDate(IssuerAndSerialNumber iasn);
	public abstract Date getSecretKeyCreationDate(byte[] secretKeyId);

	public abstract void setMacAlgorithm(AlgorithmID macAlgorithm);
	public abstract AlgorithmID getMacAlgorithm();
	public abstract boolean verify(char[] passwd)
		throws ASN1Exception, EnhancedKeyStoreException;
	public abstract void mac(char[] passwd)
		throws ASN1Exception, EnhancedKeyStoreException;

	public abstract void setOwner(String owner);
	public abstract String getOwner();
	public abstract void setCreator(String creator);
	public abstract String getCreator();
	public abstract Extensions getTBMKeyStoreExts();
	public abstract void setTBMKeyStoreExts(Extensions ext);

	public abstract String[] getAliasList();
	public abstract String[] getAliasList(int type);
	public abstract int getAliasType(String alias);

	public abstract PrivateKey getPrivateKey(String alias, char[] passwd)
		throws EnhancedKeyStoreException;
	public abstract PrivateKey getPrivateKey(IssuerAndSerialNumber iasn,
		char[] passwd) throws EnhancedKeyStoreException;
	public abstract PrivateKey getPrivateKey(byte[] subjectKeyId, char[] passwd)
		throws EnhancedKeyStoreException;
	public abstract Certificate[] getCertChain(String alias);
	public abstract Certificate[] getCertChain(IssuerAndSerialNumber iasn);
	public abstract Certificate[] getCertChain(byte[] subjectKeyId);
	public abstract Certificate getCertificate(String alias);
	public abstract Certificate getCertificate(IssuerAndSerialNumber iasn);
	public abstract Certificate getCertificate(byte[] subjectKeyId);
	public abstract SecretKey getSecretKey(String alias, char[] passwd)
		throws EnhancedKeyStoreException;
	public abstract SecretKey getSecretKey(byte[] secretKeyId, char[] passwd)
		throws EnhancedKeyStoreException;

	public abstract boolean remove(String alias);
	public abstract boolean removePrivateKey(IssuerAndSerialNumber iasn);
	public abstract boolean removePrivateKey(byte[] subjectKeyId);
	public abstract boolean removeCertificate(IssuerAndSerialNumber iasn);
	public abstract boolean removeCertificate(byte[] subjectKeyId);
	public abstract boolean removeSecretKey(byte[] secretKeyId);

	public abstract Extensions getKeyStoreEntryExts(String alias);
	public abstract Extensions getPrivateKeyExts(IssuerAndSerialNumber iasn);
	public abstract Extensions getPrivateKeyExts(byte[] subjectKeyId);
	public abstract Extensions getCertificateExts(IssuerAndSerialNumber iasn);
	public abstract Extensions getCertificateExts(byte[] subjectKeyId);
	public abstract Extensions getSecretKeyExts(byte[] secretKeyId);

	public abstract boolean add(PrivateKey pkey, Certificate[] cert,
		AlgorithmID alg, char[] passwd, String aliasName, Extensions kse)
		throws EnhancedKeyStoreException;
	public abstract boolean add(PrivateKey pkey, Certificate[] cert,
		AlgorithmID alg, char[] passwd, String aliasName)
		throws EnhancedKeyStoreException;
	public abstract boolean add(EncryptedPrivateKeyInfo peki,
		Certificate[] cert, String aliasName, Extensions kse);
	public abstract boolean add(EncryptedPrivateKeyInfo peki,
		Certificate[] cert, String aliasName);
	public abstract boolean add(Certificate cert, String aliasName,
		Extensions kse);
	public abstract boolean add(Certificate cert, String aliasName);
	public abstract boolean add(SecretKey key, byte[] skid, AlgorithmID aid,
		char[] passwd, String aliasName, Extensions kse)
		throws EnhancedKeyStoreException;
	public abstract boolean add(SecretKey key, byte[] skid, AlgorithmID aid,
		char[] passwd, String aliasName) throws EnhancedKeyStoreException;
	public abstract boolean add(byte[] erc, byte[] skid, AlgorithmID aid,
		String aliasName, Extensions kse);
	public abstract boolean add(byte[] erc, byte[] skid, AlgorithmID aid,
		String aliasName);

	public abstract void encode(ASN1Encoder enc) throws ASN1Exception;
	public abstract void decode(ASN1Decoder dec) throws ASN1Exception;

	/**
	 * @return the object that implements the store
	 */
	public abstract Object getImplimentation();
}
