/*
 * Keeps a collection of password-encrypted private keys, each stored under an object name with its
 * key factor IDs, and converts it to and from encoded bytes. Adding a key encrypts it with PEOBE
 * parameters built from a fresh random salt. Reading one back looks it up by name and decrypts it
 * with the supplied password.
 */
package com.lordara.vendor.lordara;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.cryptox.spec.PBEKeySpec;
import com.lordara.cryptox.spec.PEOBEParameterSpec;
import com.lordara.pkcs.pkcs8.EncryptedPrivateKeyInfo;
import com.lordara.pkcs.pkcs8.EncryptedPrivateKeyInfos;
import com.lordara.pkcs.pkcs8.PrivateKeyInfo;
import com.lordara.provider.crypto.LordaraProvider;

import java.security.AlgorithmParameters;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.HashMap;

public class PrivateKeyExtension
{
	private EncryptedPrivateKeyInfos    priKeyExt;

	public PrivateKeyExtension()
	{
		this.priKeyExt	=	new EncryptedPrivateKeyInfos();
	}

	public PrivateKeyExtension(byte[] encPriKeys) throws Exception
	{
		this.priKeyExt	=	new EncryptedPrivateKeyInfos(encPriKeys);
	}

	/**
	 * Needs the PEOBE parameters and the FIPS186-2Appendix3 random source from the Lordara
	 * provider, so both must be registered or getInstance throws. The given encAlg is changed in
	 * place, since it receives the encoded parameters.
	 */
	public void setEncryptedPrivateInfo(AlgorithmID encAlg, PrivateKey privKey, String objectName,
										String password, String[] keyFactorIDs) throws Exception
	{
		PrivateKeyInfo privKeyInfo = new PrivateKeyInfo(privKey);
		PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray());
		AlgorithmParameters pbeParams = AlgorithmParameters.getInstance("PEOBE",LordaraProvider.NAME);

		SecureRandom random = SecureRandom.getInstance("FIPS186-2Appendix3",LordaraProvider.NAME);

		// random 8-byte salt
		byte objectNameIdentifier[] = new byte[8];
		random.nextBytes(objectNameIdentifier);

		PEOBEParameterSpec peobParam = new PEOBEParameterSpec(objectNameIdentifier, 2048, objectName, keyFactorIDs);
		pbeParams.init(peobParam);
		encAlg.setParameter(pbeParams.getEncoded());

		EncryptedPrivateKeyInfo encryptedKeyInfo = new EncryptedPrivateKeyInfo(privKeyInfo,keySpec, encAlg);

		priKeyExt.addEncryptedPrivateKeyInfo(encryptedKeyInfo);
	}

	public void removePrivateKeyExt(String objectName)
	{
		priKeyExt.removeEncryptedPrivateKeyInfo(objectName);
	}

	public HashMap getObjectNames()
	{
		return priKeyExt.getObjectNames();
	}

	/**
	 * Decryption failures are printed and then rethrown unchanged, so callers still see the
	 * original exception.
	 */
	public PrivateKey getPrivateKey(String objectName, String password) throws Exception
	{
		EncryptedPrivateKeyInfo encryptedKeyInfo = priKeyExt.getEncryptedPrivateKeyInfo(objectName);
		try
		{
			PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray());
			return encryptedKeyInfo.decrypt(keySpec);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}

	}

	public String[] getKeyFactorIDs(String objectName)
	{
		return priKeyExt.getKeyFactorIDs(objectName);
	}

	public byte[] getEncoded() throws ASN1Exception
	{
		return priKeyExt.getEncoded();
	}
}
