/* Stand-in for the vendor's com.lordara.cryptox.Cipher (not in this tree): a thin wrapper over
   javax.crypto.Cipher; the algorithms themselves come from the registered providers ("Lordara"). */
package com.lordara.cryptox;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

/**
 * Cipher of the cryptox layer. A name "alg/mode" without padding means PKCS5Padding.
 */
public class Cipher {

    private final javax.crypto.Cipher cipher;

    private Cipher(javax.crypto.Cipher cipher) {
        this.cipher = cipher;
    }

    public static Cipher getInstance(String transformation)
            throws NoSuchAlgorithmException, NoSuchPaddingException {
        return new Cipher(javax.crypto.Cipher.getInstance(withPadding(transformation)));
    }

    public static Cipher getInstance(String transformation, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
        return new Cipher(javax.crypto.Cipher.getInstance(withPadding(transformation), provider));
    }

    private static String withPadding(String transformation) {
        return transformation.split("/", -1).length == 2 ? transformation + "/PKCS5Padding" : transformation;
    }

    public void init(int mode, Key key) throws GeneralSecurityException {
        cipher.init(mode, key);
    }

    /** An IV longer than the block size is cut to the block size. */
    public void init(int mode, Key key, AlgorithmParameterSpec params) throws GeneralSecurityException {
        int size = params instanceof IvParameterSpec ? cipher.getBlockSize() : 0; // RSA has none before init
        if (params instanceof IvParameterSpec && size > 0 && ((IvParameterSpec) params).getIV().length > size) {
            params = new IvParameterSpec(((IvParameterSpec) params).getIV(), 0, size);
        }
        cipher.init(mode, key, params);
    }

    public void init(int mode, Key key, AlgorithmParameters params) throws GeneralSecurityException {
        cipher.init(mode, key, params);
    }

    public byte[] doFinal(byte[] input) throws GeneralSecurityException {
        return cipher.doFinal(input);
    }

    public byte[] doFinal(byte[] input, int offset, int len) throws GeneralSecurityException {
        return cipher.doFinal(input, offset, len);
    }

    public byte[] getIV() {
        return cipher.getIV();
    }
}
