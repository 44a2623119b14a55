/* Stand-in for the vendor's com.lordara.provider.crypto.rsa.RSAPSSSignature (not in this tree):
   RSASSA-PSS with a caller-given fixed salt, done by BouncyCastle's PSSSigner. */
package com.lordara.provider.crypto.rsa;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.signers.PSSSigner;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.jcajce.provider.util.DigestFactory;

import com.lordara.provider.crypto.spec.RSAPSSParameterSpec;

/**
 * RSA-PSS over the given digest (also used for MGF1). The salt comes from
 * {@link RSAPSSParameterSpec}; without one it is random, as long as the digest.
 */
public class RSAPSSSignature extends Signature {

    private final String digestName;
    private byte[] salt;
    private PSSSigner signer;

    public RSAPSSSignature(String digestName) {
        super(digestName + "withRSAandMGF1");
        this.digestName = digestName;
    }

    private PSSSigner newSigner() throws InvalidKeyException {
        Digest digest = DigestFactory.getDigest(digestName);
        if (digest == null) {
            throw new InvalidKeyException("Unknown digest " + digestName);
        }
        Digest mgfDigest = DigestFactory.getDigest(digestName);
        if (salt == null) {
            return new PSSSigner(new RSABlindedEngine(), digest, mgfDigest, digest.getDigestSize());
        }
        return new PSSSigner(new RSABlindedEngine(), digest, mgfDigest, salt);
    }

    protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
        signer = newSigner();
        try {
            signer.init(true, PrivateKeyFactory.createKey(key.getEncoded()));
        } catch (IOException | RuntimeException e) {
            throw new InvalidKeyException(e.toString());
        }
    }

    protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
        signer = newSigner();
        try {
            signer.init(false, PublicKeyFactory.createKey(key.getEncoded()));
        } catch (IOException | RuntimeException e) {
            throw new InvalidKeyException(e.toString());
        }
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
        if (!(params instanceof RSAPSSParameterSpec)) {
            throw new InvalidAlgorithmParameterException("RSAPSSParameterSpec is needed");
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
