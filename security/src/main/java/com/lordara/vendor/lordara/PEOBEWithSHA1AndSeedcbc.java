/*
 * A SEED-CBC cipher that accepts only a password key with PBE parameters. engineInit derives a
 * 16-byte SEED key from the password through PBKDF with SHA1, forces PKCS5 padding, and then
 * passes the derived key and a fixed IV to the parent's init. The overloads without an
 * AlgorithmParameterSpec always refuse to initialize.
 */
package com.lordara.vendor.lordara;

import com.lordara.cryptox.spec.IvParameterSpec;
import com.lordara.cryptox.spec.PBEParameterSpec;
import com.lordara.provider.crypto.cipher.SeedKey;
import com.lordara.provider.crypto.cipher.Seedcbc;
import com.lordara.provider.pkcs.pkcs5.PBEKey;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.NoSuchPaddingException;

public class PEOBEWithSHA1AndSeedcbc extends Seedcbc
{

	public PEOBEWithSHA1AndSeedcbc() throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException
	{

	}

	public void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
        throws  InvalidKeyException,  InvalidAlgorithmParameterException
    {
        byte[] seedkey = new byte[16];
        byte[] iv   = "0123456789012345".getBytes();
        try
        {
            System.out.println(params.toString());
            // The key and parameters are cast without checks, so any other Key or spec type fails
            // with ClassCastException rather than an invalid-key error.
            PBEKey pbeKey = (PBEKey)key;

            PBEParameterSpec pbeParam = (PBEParameterSpec)params;
            PBKDF    pbkdf  = new PBKDF( pbeKey,pbeParam,MessageDigest.getInstance("SHA1"), 16);
            byte[]    source = pbkdf.process();

            // Only the first 16 bytes of the derived output become the SEED key. The source is
            // then zeroed, since the copy is all that is needed.
            System.arraycopy( source,0,seedkey,0,16);

            for(int i=0;i<source.length;i++)
            {
                source[i]    = 0;
            }
        }
        catch(NoSuchAlgorithmException e)
        {
            throw new InvalidAlgorithmParameterException("No SHA1");
        }
        try
        {
            engineSetPadding("PKCS5Padding");
        }
        catch(NoSuchPaddingException pe)
        {
            throw new InvalidAlgorithmParameterException("PKCS5Padding needed");
        }
        // Padding is set before the parent init, so the parent starts in PKCS5 mode.
        super.engineInit(opmode, new SeedKey(seedkey), new IvParameterSpec(iv), random);
     }


     public void engineInit(int opmode, Key key, SecureRandom random)
        throws  InvalidKeyException
     {
        throw new  InvalidKeyException("PEOBEParameterSpec is needed");
     }

     public void engineInit(int opmode, Key key,
                AlgorithmParameters params, SecureRandom random)
        throws  InvalidKeyException ,  InvalidAlgorithmParameterException
    {
        throw new  InvalidAlgorithmParameterException("PEOBEParameterSpec is needed");
    }

    }
