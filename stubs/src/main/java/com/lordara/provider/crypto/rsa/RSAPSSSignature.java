/* Stand-in for the vendor's com.lordara.provider.crypto.rsa.RSAPSSSignature (not in this tree):
   RSASSA-PSS with a caller-given fixed salt, done by BouncyCastle's PSSSigner; with a
   NonHashedSignatureSpec its input is the already computed message digest. */
package com.lordara.provider.crypto.rsa;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.signers.PSSSigner;

import com.lordara.provider.crypto.LordaraProvider;
import com.lordara.provider.crypto.spec.NonHashedSignatureSpec;
import com.lordara.provider.crypto.spec.RSAPSSParameterSpec;

/**
 * RSA-PSS over the given digest (also used for MGF1), with the salt of the
 * {@link RSAPSSParameterSpec} set before init. After a {@link NonHashedSignatureSpec}
 * the input is taken as the message digest (mHash) and is not hashed again.
 */
public class RSAPSSSignature extends Signature {

    private final String digestName;
    private byte[] salt;
    private boolean nonHashed;
    private PSSSigner signer;

    public RSAPSSSignature(String digestName) {
        super(digestName + "withRSAandMGF1");
        this.digestName = digestName;
    }

    private void init(boolean sign, Key key) throws InvalidKeyException {
        try {
            signer = nonHashed
                ? PSSSigner.createRawSigner(new RSABlindedEngine(), LordaraProvider.digest(digestName),
                    LordaraProvider.digest(digestName), salt, PSSSigner.TRAILER_IMPLICIT)
                : new PSSSigner(new RSABlindedEngine(), LordaraProvider.digest(digestName),
                    LordaraProvider.digest(digestName), salt);
        } catch (NoSuchAlgorithmException e) {
            throw new InvalidKeyException(e.toString());
        }
        signer.init(sign, LordaraProvider.rsaKey(key));
    }

    protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
        init(true, key);
    }

    protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
        init(false, key);
    }

    protected void engineUpdate(byte b) {
        signer.update(b);
    }

    protected void engineUpdate(byte[] b, int off, int len) {
        signer.update(b, off, len);
    }

    protected byte[] engineSign() throws SignatureException {
        try {
            return signer.generateSignature();
        } catch (CryptoException e) {
            throw new SignatureException(e.toString());
        }
    }

    protected boolean engineVerify(byte[] sig) {
        return signer.verifySignature(sig);
    }

    protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        if (params instanceof NonHashedSignatureSpec) {
            nonHashed = true;
            return;
        }
        if (!(params instanceof RSAPSSParameterSpec)) {
            throw new InvalidAlgorithmParameterException("RSAPSSParameterSpec or NonHashedSignatureSpec is needed");
        }
        salt = ((RSAPSSParameterSpec) params).getSalt();
    }

    @Deprecated
    protected void engineSetParameter(String param, Object value) {
        throw new UnsupportedOperationException();
    }

    @Deprecated
    protected Object engineGetParameter(String param) {
        throw new UnsupportedOperationException();
    }
}
