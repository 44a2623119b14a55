/*
 * Holds one key-store key entry: an encrypted private key, its certificate chain, and a creation
 * date kept in the date field that it inherits from KeyStoreEntry. The constructor and setters
 * store the given objects directly, and the getters hand the same references back.
 */
package com.lordara.pki.pkcs12;

import com.lordara.pkcs.pkcs8.EncryptedPrivateKeyInfo;

import java.security.cert.Certificate;
import java.util.Date;

public class PrivateKeyEntry extends KeyStoreEntry{
	private EncryptedPrivateKeyInfo  privkey;
	private Certificate  []certs;

	public PrivateKeyEntry(EncryptedPrivateKeyInfo privkey, Certificate[] certChain, Date creationDate) {
		this.privkey = privkey;
		this.date = creationDate;
		this.certs = certChain;
	}
	
	/**
	 * Creates an empty entry whose creation date is the current time.
	 */
	public PrivateKeyEntry()
	{
		privkey = null;
		certs = null;
		this.date = new Date();
	}

	public Date getCreationDate() {
		return date;
	}

	public EncryptedPrivateKeyInfo getPrivateKey() {
		return privkey;
	}

	public Certificate[] getCertificateChain() {
		return certs;
	}

	public void setCreationDate(Date date) {
		this.date = date;
	}

	public void setPrivateKey(EncryptedPrivateKeyInfo privkey) {
		this.privkey = privkey;
	}

	public void setCertificateChain(Certificate[] certChain) {
		this.certs = certChain;
	}	
}
