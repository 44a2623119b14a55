/*
 * Holds one token's configuration and runtime objects: the slot number, the key store path and
 * type, and a JCA provider class name for each service, all filled in by the XML-mapping setters.
 * init turns the class names into Provider instances, registers any not already present with
 * Security, loads the key store with the PIN and builds the object manager that sessions use to
 * map handles to aliases. The PIN is kept because sessions read private keys with it, and finalize
 * uses it to write the key store back to the same path.
 */
package com.lordara.pkcs.pkcs11.jce;

import com.lordara.pkcs.pkcs11.PKCS11Exception;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

/**
 * A PKCS#11 와 유사한 설정 정보를 저장/관리한다.
 */
public class JCEToken {
	//////////////////////////////////////////////////
	// variable for JCE provider
	// provider name (Security 에 등록할 provider 클래스 이름)
	public long slotID;
	public String keyStorePath;
	public String keyStoreAlg;

    public String keyStoreProviderName;

    public String signatureProviderName;
    public String messageDigestProviderName;
    public String keyPairGeneratorProviderName;
    public String cipherProviderName;
    public String keyGeneratorProviderName;
    public String secureRandomProviderName;

	// provider
	public Provider keyStoreProvider;
    public Provider signatureProvider;
    public Provider messageDigestProvider;
    public Provider keyPairGeneratorProvider;
    public Provider cipherProvider;
	public Provider keyGeneratorProvider;
    public Provider secureRandomProvider;

	public KeyStore keyStore;
	public JCEObjectManager objManager;
	
	public char[] pin;

	public void init(char[] pin) throws PKCS11Exception {
		FileInputStream fis = null;
		try {
			this.pin = pin;
			
			// Providers are built only once. initProvider clears the name fields, so later init
			// calls reuse the existing Provider objects.
			if (keyStoreProvider == null)
				initProvider();
			// Registration must come before KeyStore.getInstance, which looks the provider up by
			// name in Security.
			checkAndSetProvider();

			keyStore = KeyStore.getInstance(keyStoreAlg, keyStoreProvider.getName());
			fis = new FileInputStream(keyStorePath);
			keyStore.load(fis, pin);
			objManager = new JCEObjectManager();
			objManager.init(keyStore, pin);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new PKCS11Exception(ex.toString());  			
		} finally {
			try {
				if(fis!=null) fis.close();
			} catch(Exception ignore) {
			}
		}
	}

	/**
	 * The key store is serialized into memory first, so the file is opened, and truncated, only
	 * after store succeeds. Because this overrides Object.finalize, the garbage collector may also
	 * call it.
	 */
	public void finalize() throws PKCS11Exception {
		FileOutputStream fos = null; 
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			keyStore.store(bos, pin);
			fos = new FileOutputStream(keyStorePath);
			bos.writeTo(fos);
		} catch (Exception ex) {
			throw new PKCS11Exception(ex.toString());  			
		} finally {
			try {
				if(fos!=null) fos.close(); 
			} catch(Exception ignore) {
			}
		}     
	}

	/**
	 * Each name is loaded with Class.forName and instantiated through its no-argument constructor.
	 * A missing class, or a class that is not a Provider, throws and leaves the later providers
	 * unset.
	 */
	public void initProvider() throws Exception {
		// keyStore provider
		Class c = Class.forName(keyStoreProviderName);
		keyStoreProviderName = null;
		keyStoreProvider = (Provider)c.newInstance();

		// signature provider
		c = Class.forName(signatureProviderName);
		signatureProviderName = null;
		signatureProvider = (Provider)c.newInstance();

		// message Digest provider
		c = Class.forName(messageDigestProviderName);
		messageDigestProviderName = null;
		messageDigestProvider = (Provider)c.newInstance();

		// key pair generator provider
		c = Class.forName(keyPairGeneratorProviderName);
		keyPairGeneratorProviderName = null;
		keyPairGeneratorProvider = (Provider)c.newInstance();

		// cipher provider
		c = Class.forName(cipherProviderName);
		cipherProviderName = null;
		cipherProvider = (Provider)c.newInstance();

		// key generator provider
		c = Class.forName(keyGeneratorProviderName);
		keyGeneratorProviderName = null;
		keyGeneratorProvider = (Provider)c.newInstance();

		// secure random provider
		c = Class.forName(secureRandomProviderName);
		secureRandomProviderName = null;
		secureRandomProvider = (Provider)c.newInstance();
	}
  
	/**
	 * Security.addProvider appends at the lowest preference. A provider whose name is already
	 * registered is left as it is, so a provider named for several services is added only once.
	 */
	public void checkAndSetProvider() {
		if(Security.getProvider(keyStoreProvider.getName()) == null)
			Security.addProvider(keyStoreProvider);

		if(Security.getProvider(signatureProvider.getName()) == null)
			Security.addProvider(signatureProvider);

		if(Security.getProvider(messageDigestProvider.getName()) == null)
			Security.addProvider(messageDigestProvider);

		if(Security.getProvider(keyPairGeneratorProvider.getName()) == null)
			Security.addProvider(keyPairGeneratorProvider);

		if(Security.getProvider(cipherProvider.getName()) == null)
			Security.addProvider(cipherProvider);

		if(Security.getProvider(keyGeneratorProvider.getName()) == null)
			Security.addProvider(keyGeneratorProvider);

		if(Security.getProvider(secureRandomProvider.getName()) == null)
			Security.addProvider(secureRandomProvider);
	}  

	// for xml mapping
	public void setSlotID(String strSlotID) {
		// Throws NumberFormatException for non-numeric text. The slot number is the key
		// JCETokenManager stores the token under.
		slotID = Long.parseLong(strSlotID);
	}

	// for xml mapping
	public void setKeyStore(String prov, String path, String alg) {
		// The key store element carries three values: the provider class name, the file path and
		// the key store type.
		keyStoreProviderName = prov;
		keyStorePath = path;
		keyStoreAlg = alg;
	}

	// for xml mapping
	public void setSignature(String prov) {
		signatureProviderName = prov;
	}

	// for xml mapping
	public void setMessageDigest(String prov) {
		messageDigestProviderName = prov;
	}

	// for xml mapping
	public void setKeyPairGenerator(String prov) {
		keyPairGeneratorProviderName = prov;
	}

	// for xml mapping
	public void setCipher(String prov) {
		cipherProviderName = prov;
	}

	// for xml mapping
	public void setKeyGenerator(String prov) {
		keyGeneratorProviderName = prov;
	}

	// for xml mapping
	public void setSecureRandom(String prov) {
		secureRandomProviderName = prov;
	}
}
