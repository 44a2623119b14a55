/*
 * Derives key bytes from a password and salt by repeated hashing. The result has a leading part
 * taken straight from the final digest and a tail made by hashing the rest of that digest once
 * more. The constructors pass the inputs to PBKDF1 and record keyLength, setMD checks the
 * requested length, and process does the derivation.
 */
package com.lordara.vendor.lordara;

import com.lordara.cryptox.spec.PBEParameterSpec;
import com.lordara.provider.pkcs.pkcs5.PBEKey;
import com.lordara.provider.pkcs.pkcs5.PBKDF1;

import java.security.InvalidParameterException;
import java.security.MessageDigest;

public class PBKDF extends  PBKDF1
{

	protected int			keyLength		=	0;

	public PBKDF( PBEKey pbeKey,  PBEParameterSpec pbeParameter,  MessageDigest messageDigest,
										   int  derivedKeyLength,  int keyLength)
	throws  InvalidParameterException
	{
		super(pbeKey,pbeParameter,messageDigest,derivedKeyLength);

		this.keyLength	=	keyLength;

	}
	public PBKDF( PBEKey pbeKey,  PBEParameterSpec pbeParameter,
											   MessageDigest messageDigest,  int keyLength)
		throws  InvalidParameterException
	{
		super( pbeKey, pbeParameter, messageDigest);
		this.keyLength	=	keyLength;
	}
	protected  void setMD( MessageDigest md)
		throws  InvalidParameterException
	{
		messageDigest	 = md;
		if(dkLen==0)
			dkLen	=	md.getDigestLength();
		else if(dkLen>2*md.getDigestLength())
			throw new InvalidParameterException("Derived Key length must be shorter than message digest algorithm output plus cipher keyLength");

	}

	public byte[]  process()
	{

		messageDigest.update(password);
		messageDigest.update(salt);
		byte[]	digested 	=	messageDigest.digest();

		for(int i=1;i<iterationCount;i++)
		{
			digested	=	messageDigest.digest(digested);
		}
		byte[] result	=	new byte[dkLen];

		// keyLength and dkLen-keyLength must each be no larger than the digest length, or an
		// arraycopy throws. For example, with a 20-byte SHA-1 digest, keyLength 16 and dkLen 20,
		// the last 4 digest bytes are hashed to 20 bytes and the first 4 of those fill the tail.
		System.arraycopy( digested, 0, result, 0,keyLength);

		// the remainder of the digest is hashed once more to fill the rest of the derived key
		int 	mdLength	=	messageDigest.getDigestLength();
		int		cutLength	=	mdLength	-	keyLength;
		byte[]	cut				=	new byte[cutLength];

		System.arraycopy( digested, keyLength, cut,0,	cutLength);

		cut		=	messageDigest.digest(cut);
		System.arraycopy( cut, 0, result,keyLength,dkLen-keyLength );

		for(int i=0;i<digested.length;i++)
		{
			digested[i]	=	0;
		}
		// The password array is wiped in place, so a second call on the same instance would hash
		// zeros.
		for(int i=0;i<password.length;i++)
		{
			password[i]	=	0;
		}

		return  result;
	}

}
