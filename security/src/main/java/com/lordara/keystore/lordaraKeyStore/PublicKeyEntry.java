package com.lordara.keystore.lordaraKeyStore;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.IssuerAndSerialNumber;
import com.lordara.asn1.useful.Name;
import com.lordara.cryptox.spec.PBEKeySpec;
import com.lordara.keystore.EnhancedKeyStoreException;
import com.lordara.pkcs.pkcs8.EncryptedPrivateKeyInfo;
import com.lordara.pkcs.pkcs8.PrivateKeyInfo;
import com.lordara.x509.X509CertImpl;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * <p>
 * A PublicKeyEntry class is the one Entry for the private key and its
 * certificates.
 * </p>
 * Private Key and Certificates is as folows.
 * 
 * <pre>
 * PublicKeyEntry ::= SEQUENCE
 * {
 *    privateKey         EncrpytedPrivateKeyInfo,
 *    issuer             Name,
 *    serialNumber       INTEGER,
 *    subjectKeyIdentifier  OCTET STRING,
 *    certs              SEQUENCE OF X509Certificate
 * }
 * </pre>
 * 
 * We cached the frequently used values from Private Key's certificate element
 * issuer, serialNumber and subjectKeyId.<br>
 * </p>
 * 
 * @see com.lordara.asn1.useful.IssuerAndSerialNumber
 * @see com.lordara.pkcs.pkcs8.PrivateKeyInfo
 */
public class PublicKeyEntry implements ASN1Type {
	/**
	 * A Private Key's Entry
	 */
	EncryptedPrivateKeyInfo privateKey;
	/**
	 * A priavate Key's issuer
	 */
	Name 		issuer;
	/**
	 * A priavate Key's serial number
	 */
	BigInteger 	serialNubmer;
	/**
	 * A priavate Key's subjectKeyIdentifier
	 */
	byte[] subjectKeyId;
	
	/**
	 * Both constructors keep certs sorted leaf first, so certs[0] is the certificate whose issuer,
	 * serial number and key identifier are cached. decode keeps the order in which the chain was
	 * stored.
	 */
	Certificate certs[];
	
	/**
	 * Default Constructor
	 */
	public PublicKeyEntry() {
		privateKey = new EncryptedPrivateKeyInfo();
		issuer = new Name();
	}
	
	/**
	 * Constructor with PrivateKey, Certificate[], AlgorithmID, password
	 * 
	 * @param pkey PrivateKey
	 * @param cert Certificate[]
	 * @param alg Algorithm Id that is for a private key encryption
	 * @param passwd A password for an alias
	 */
	public PublicKeyEntry( PrivateKey pkey, Certificate[] cert,
			AlgorithmID alg, char[] passwd ) throws EnhancedKeyStoreException
	{
		try {
			PBEKeySpec keyspec= new PBEKeySpec(passwd);
			PrivateKeyInfo pki =new PrivateKeyInfo(pkey);
			privateKey = new EncryptedPrivateKeyInfo(pki, keyspec, alg);
			// The chain is sorted before certs[0] is read, so the cached values come from the
			// leaf.
			certs = sortCertificate(cert);
			
			/* For Cache, Issuer, Serial Number save in entry class */
			IssuerAndSerialNumber iasn =
				TBMKeyStore.getIssuerAndSerialNumber(certs[0]);
			// This constructor refuses a leaf without issuer and serial number. That exception is
			// thrown inside the try and is wrapped again, like every other failure, as an
			// EnhancedKeyStoreException carrying the cause's text.
			if(iasn == null)
				throw new EnhancedKeyStoreException("IssuerAndSerialNumber가 없습니다.");
			issuer = iasn.getName();
			serialNubmer = iasn.getSerialNumber();
			subjectKeyId =TBMKeyStore.getSubjectKeyIdentifier( certs[0] );
		} catch ( Exception e ) {
			e.printStackTrace();
			throw new EnhancedKeyStoreException(e.toString());
		}
	}

	/**
	 * Constructor with EncryptedPrivateKeyInfo, Certificate[]
	 * 
	 * @param epki EncryptedPrivateKeyInfo
	 * @param cert Certificate[]
	 */
	public PublicKeyEntry(EncryptedPrivateKeyInfo epki, Certificate[] cert )
	{
		privateKey = epki;
		certs = sortCertificate(cert);
		
		/* For Cache, Issuer, Serial Number save in entry class */
		IssuerAndSerialNumber iasn =
			TBMKeyStore.getIssuerAndSerialNumber(certs[0]);
		// Unlike the password constructor, this one accepts a missing issuer and serial number.
		// issuer, serialNubmer and subjectKeyId then stay null.
		if(iasn != null)
		{
			issuer = iasn.getName();
			serialNubmer = iasn.getSerialNumber();
			subjectKeyId =TBMKeyStore.getSubjectKeyIdentifier( certs[0] );
		}
	}
	
	/**
	 * Retrieve a PrivateKey
	 * 
	 * @param passwd A password for an alias
	 * @return the decrypted PrivateKey
	 * @throws EnhancedKeyStoreException if decryption fails
	 */
	public PrivateKey getPrivateKey(char[] passwd)
		throws EnhancedKeyStoreException
	{
		try {
			PBEKeySpec keyspec = new PBEKeySpec(passwd);
			// A wrong password or an undecodable key surfaces as EnhancedKeyStoreException.
			return privateKey.decrypt(keyspec);
		} catch (Exception e) {
			e.printStackTrace();
			throw new EnhancedKeyStoreException(e.toString());
		}
	}

	/**
	 * Retrieve the certificate chain
	 * 
	 * @return Certificate Chain. The chain is array that have
	 *         index of her certificate's depth
	 */
	public Certificate[] getCertChain()
	{
		return certs;
	}
	
	/**
	 * encode this class
	 * All javaDoc comment is same with ASN1Type Interface
	 */
	public void encode( ASN1Encoder enc ) throws ASN1Exception {
		// The field order must match decode(): private key, issuer, serial number, key identifier,
		// certificates.
		int id = enc.encodeSequence();
		
		/* Encoding the Private Key */
		privateKey.encode(enc);
		
		/* For Cache, Issuer, Serial Number save in entry class */
		issuer.encode(enc);
		enc.encodeInteger(serialNubmer);
		
		/* For Cache, Name, subjectKeyIdentifier save in entry class */
		enc.encodeOctetString(subjectKeyId);
		
		int seqId = enc.encodeSequenceOf();
		try {
			for ( int i = 0; i < certs.length; i++ )
			{
				if ( certs[i] instanceof X509CertImpl )
				{
					((X509CertImpl)(certs[i])).encode( enc );
				}
				else
				{
					// A certificate of another class is re-parsed from its DER encoding, so every
					// certificate is written by the same encoder.
					byte[] certBytes = certs[i].getEncoded();
					X509CertImpl cert = new X509CertImpl(certBytes );
					cert.encode( enc );
				}
			}
		} catch ( Exception e ){
			// Encoding and parsing errors are converted to ASN1Exception, the only checked
			// exception encode declares.
			throw new ASN1Exception(e.toString());
		}
		enc.endOf( seqId );
		enc.endOf( id );
	}
	
	/**
	 * decode this class
	 * All javaDoc comment is same with ASN1Type Interface
	 */
	public void decode( ASN1Decoder dec ) throws ASN1Exception {
		int id = dec.decodeSequence();

		/* Decoding the Private Key */
		privateKey.decode(dec);
		
		/* For Cache, Issuer, Serial Number save in entry class */
		issuer.decode(dec);
		serialNubmer = dec.decodeInteger();
		
		/* For Cache, Name, subjectKeyIdentifier save in entry class */
		subjectKeyId = dec.decodeOctetString();
		
		int seqId = dec.decodeSequenceOf();
		Vector v = new Vector();
		X509CertImpl cert;
		// Certificates are read until the SEQUENCE OF ends. An empty sequence gives a zero-length
		// chain.
		while( !dec.endOf( seqId ) )
		{
			cert = new X509CertImpl();
			cert.decode( dec );
			v.addElement( cert );
		}
		certs = new Certificate[ v.size() ];
		for ( int i = 0; i < v.size(); i++ )
			certs[i] = (Certificate)(v.elementAt(i));
		dec.endOf( id );
	}
	
	/**
	 * Sort the Certificate in array, set certs[ 0 ] Leaf Cert
	 * @param certs A right side array
	 * @return A sorted array
	 */
	public static Certificate[] sortCertificate( Certificate[] certs )
	{
		// certs must hold at least one entry, and each must be an X509Certificate, or the indexing
		// or casts throw. Names are compared as the strings of getSubjectDN() and getIssuerDN().
		boolean noMatch = true;
		int self = 0;
		Certificate[] ret = new Certificate[ certs.length ];
		ret[0] = null;
		
		/* find Leaf */
		for ( int i = 0; i < certs.length; i++ )
		{
			// A leaf is a certificate whose subject is the issuer of no certificate in the array.
			// noMatch ends true only when the inner loop finished without a match. When several
			// certificates qualify, the last one wins.
			X509Certificate icert = (X509Certificate) certs[i];
			for ( int j = 0; j < certs.length; j++ )
			{
				X509Certificate jcert = (X509Certificate) certs[j];
				if(icert.getSubjectDN().toString()
					.equals(jcert.getIssuerDN().toString()))
				{
					if(i == j) {
						self = i;
					}
					noMatch = false;
					break;
				}
				noMatch = true;
			}
			if ( noMatch )
				ret[0] = certs[i];
		}
		
		// When every certificate issues some certificate, as with a single self-signed one, self
		// is used. self is the last index whose first subject match was itself, and it defaults to
		// 0.
		if ( ret[0] == null )
			ret[0] = certs[self];
		
		/* follow the issuers up from the leaf */
		for ( int i = 0; i < certs.length - 1; i++ )
		{
			// Each slot gets the first certificate whose subject equals the previous slot's
			// issuer. For example, [root, leaf, ca] becomes [leaf, ca, root]. When no issuer is
			// found, the method returns and the remaining slots stay null.
			X509Certificate icert = (X509Certificate)ret[i];
			for ( int j = 0; j < certs.length; j++ )
			{
				X509Certificate jcert = (X509Certificate) certs[j];
				if(icert.getIssuerDN().toString()
					.equals(jcert.getSubjectDN().toString()))
				{
					ret[i+1] = certs[j];
					noMatch = false;
					break;
				}
				noMatch = true;
			}
			if ( noMatch )
				return ret;
		}
		
		return ret;
	}
}
