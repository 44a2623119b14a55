/*
 * Derives key, IV or MAC key bytes from a password and salt with the PKCS#12 scheme. A block of
 * repeated purpose bytes, followed by salt and password each stretched to whole digest blocks, is
 * hashed iterationCount times per output block. Between output blocks each salt-and-password block
 * is raised by the previous hash plus one. Both process overloads set the inherited salt, count,
 * length and password state first.
 */
package com.lordara.pki.pkcs12;

import com.lordara.provider.AutoJCE;
import com.lordara.provider.pkcs.pkcs5.PBEKey;
import com.lordara.provider.pkcs.pkcs5.PBKDF;

import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.spec.PBEParameterSpec;

/**
 * Password-Based Key Derivation Function of PKCS #12.
 * In this class, "PBKDFForPKCS12" represents Password Based Key Derivation 
 * Function(Appendix B), which is used in PKCS #12.
 */
public class PBKDFForPKCS12 extends PBKDF {
    						// ID bytes ::= purpose byte repeated to
    public static final byte KEY_MATERIAL     	= 0x01;  // fill the first block of "D"
    /**
     * These purpose bytes fill the first v bytes of DI, so each purpose gives different output
     * from the same password and salt.
     */
    public static final byte INITIAL_VECTOR   	= 0x02;
	public static final byte MAC_KEY_MATERIAL	= 0x03;
	
    /**
     * Integer ceiling of sp/v; sp=8, v=64 gives 1 and sp=0 gives 0.
     */
    private int ceil(int sp, int v) {
        int ret = (sp / v);
        if ((sp % v) != 0) ret++;
        return ret;
    }

    /**
     * Writes splen bytes into tgt from offset, cycling through src: a 20-byte src filling 64 bytes
     * is repeated three times plus its first 4 bytes.
     */
    public void genI(byte[] src, byte[] tgt, int offset, int splen) {
        int j=0;
        for (int i=offset; i<splen+offset; i++) {
	        tgt[i] = src[j++];
	        if (j>=src.length) j = 0;
        }
    }

    /**
	 * return whatever is specified in PUPOSE. PUPOSE can be any of the following:
	 * <P>.KEY_MATERIAL</P>
	 * <P>.INITIAL_VECTOR</P>
	 * <P>.MAC_KEY_MATERIAL</P>
	 *
	 * @param pbeKey
	 * @param jceParameter
	 * @param derivedKeyLength
	 * @param messageDigest
	 * @param purpose
     *
     * @return result of applying the PKCS#12 key derivation with given conditions
     *
	 */
    public byte[] process(PBEKey pbeKey, PBEParameterSpec jceParameter, MessageDigest messageDigest, int derivedKeyLength, byte purpose) 
    	throws InvalidParameterException {
        
    	// Converts the standard javax.crypto spec into the library's own PBEParameterSpec, so both
    	// overloads share one derivation path.
    	com.lordara.cryptox.spec.PBEParameterSpec pbeParameter = (com.lordara.cryptox.spec.PBEParameterSpec) AutoJCE.toJCEX(jceParameter);
    	
    	return process(pbeKey, pbeParameter, messageDigest, derivedKeyLength, purpose);    	
    }
    
    public byte[] process(PBEKey pbeKey, com.lordara.cryptox.spec.PBEParameterSpec pbeParameter, MessageDigest messageDigest, int derivedKeyLength, byte purpose) 
    	throws InvalidParameterException {

        setSalt(pbeParameter.getSalt());
        setIterationCount(pbeParameter.getIterationCount());
        setDerivedKeyLength(derivedKeyLength);
        setPassword(pbeKey);

	    int s = salt.length;
	    int p = password.length;

        // u is the digest output length and v its block size in bytes; any digest not named here
        // is treated as 20 and 64.
        int u, v;

        if (messageDigest.getAlgorithm().equals("SHA1")) {
            u = 20;
            v = 64;
        } else if (messageDigest.getAlgorithm().equals("MD5") || 
	    	   messageDigest.getAlgorithm().equals("MD2")) {
            u = 16;
            v = 64;
        } else {
            u = 20;
            v = 64;
        }

        // s=8 and p=20 give slen=64, plen=64 and a 192-byte DI; an empty salt or password gives
        // length 0, so genI never reads from it.
        int slen = (v * ceil(s, v));
        int plen = (v * ceil(p, v));
        byte[] DI = new byte[v + slen + plen];

        for (int i=0; i<v; i++) {
            DI[i] = purpose;
        }

        genI(salt, DI, v, slen);
        genI(password, DI, v+slen, plen);

        // dkLen=24 with u=20 gives c=2, the second block supplying only 4 bytes; k counts the
        // v-byte blocks of DI after the purpose block.
        int c = ceil(dkLen, u);
        int k = ceil(s, v) + ceil(p, v);

        byte[] Ij = new byte[v];
        byte[] B1 = new byte[v];
        BigInteger ONE = new BigInteger("1");
        byte[] keymaterial = new byte[dkLen];

        int m=0;
        for (int i=0; i<c; i++) {

            byte[] digested = messageDigest.digest(DI);

            for (int j = 1; j < iterationCount; j++) {
                digested = messageDigest.digest(digested);
            }

            if (digested.length > (dkLen - m)) {
                System.arraycopy(digested, 0, keymaterial, m, (dkLen - m));
                m += (dkLen - m);
            } else {
                System.arraycopy(digested, 0, keymaterial, m, digested.length);
                m += digested.length;
            }

            if (((dkLen - m) == 0)) break;     // Derived key length reached.
		
	    	// B1 is the hash cycled out to v bytes and read as an unsigned integer.
	    	genI(digested, B1, 0, v);         // B1 = digested
        	BigInteger BB = new BigInteger(1, B1);
		    BB = BB.add(ONE);	            // B1++		
		
		    for (int j=0; j<k; j++) {
                System.arraycopy(DI, v+(j*v), Ij, 0, v);
                BigInteger I = new BigInteger(1, Ij);
                I = I.add(BB);
                // Each block becomes (block + B1 + 1) mod 2^(8v); the sum never needs more than
                // v+1 bytes, so the branches below keep the low v bytes or left-pad a shorter
                // result.
                byte[] itemp = I.toByteArray();

                if (itemp.length > v) {             // drops the leading overflow/sign byte
                    System.arraycopy(itemp, 1, DI, v+(j*v), v);
                } else if (itemp.length < v) {      // when |I| < v,
                    System.arraycopy(itemp, 0, DI, v+(j*v)+v-itemp.length, itemp.length);
                    for (int l=0; l<(v-itemp.length); l++)
                        DI[v+(j*v)+l] = (byte)0x00;  // Padding to left(= padding to front)
                } else {
                    System.arraycopy(itemp, 0, DI, v+(j*v), v);
                }
            }
        }
	    // The password buffer is wiped and dropped here, which is why each process call sets it
	    // again before deriving.
	    Arrays.fill(Ij, (byte)0x0);
	    Ij = null;
	    Arrays.fill(DI, (byte)0x0);
	    DI = null;
	    Arrays.fill(password, (byte)0x0);
	    password = null;
	
	    return keymaterial;
    }
    
    @Override
    public byte[] process() {
    	return null;
    }
}
