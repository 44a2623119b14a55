package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.IssuerAndSerialNumber;
import com.lordara.cryptox.Cipher;
import com.lordara.cryptox.spec.IvParameterSpec;
import com.lordara.provider.crypto.rsa.RSAPSSSignature;
import com.lordara.provider.crypto.spec.NonHashedSignatureSpec;
import com.lordara.provider.crypto.spec.RSAPSSParameterSpec;

import java.security.MessageDigest;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.crypto.SecretKey;

/**
 * VerifyingSigner verifies the signature of one SignerInfo; it is the
 * counterpart of SigningSigner and is returned by SignedData.verify and
 * SignedAndEnvelopedData.openAndVerify. A signature that does not verify
 * makes the verify methods throw a PKCS7Exception. Signatures made with
 * "RSA15" or "PSS" are both accepted.
 *
 * @see SigningSigner
 * @see SignedData
 */
public class VerifyingSigner {
    /**
     * Set only by setCertificate. It stays null until a certificate is found, and every verify
     * method needs it.
     */
    private SignerInfo signerInfo;
    private X509Certificate cert;
    private ASN1OID contentType;

    /**
     * Constructs a VerifyingSigner for the SignerInfo given.
     * @param si the SignerInfo to verify.
     */
    public VerifyingSigner(SignerInfo si) {
        signerInfo = si;
    }

    /**
     * Finds the signer certificate: first among the certificates given,
     * then through the key manager.
     * @param km the key manager, may be null.
     * @param certs the certificates of the SignedData.
     * @throws PKCS7Exception when no certificate of the signer is found.
     */
    public void setCertificate(PKCS7KeyManager km, Enumeration certs) throws PKCS7Exception {
        // The certificates are matched against the signer's IssuerAndSerialNumber. The first match
        // wins, and the key manager is then not asked.
        IssuerAndSerialNumber signer = signerInfo.getIssuerAndSerialNumber();
        while (certs != null && certs.hasMoreElements()) {
            X509Certificate c = (X509Certificate) certs.nextElement();
            IssuerAndSerialNumber iasn = new IssuerAndSerialNumber();
            iasn.set(c);
            if (signer.equals(iasn)) {
                cert = c;
                return;
            }
        }
        // Reached only when no certificate matched. With a null key manager, cert stays null and
        // the exception below is thrown.
        if (km != null)
            cert = km.getCertificate(signer);
        if (cert == null)
            throw new PKCS7Exception("no certificate of the signer");
    }

    /**
     * @return the certificate of the signer.
     */
    public X509Certificate getCertificate() {
        return cert;
    }

    /**
     * Sets the content type that the contentType attribute must hold.
     * @param oid the content type.
     */
    public void setContentType(ASN1OID oid) {
        contentType = oid;
    }

    /**
     * @return the digest algorithm of the SignerInfo.
     */
    public AlgorithmID getDigestAlgorithm() {
        return signerInfo.getDigestAlgorithm();
    }

    /**
     * Verifies a signature made by SigningSigner.sign: digests the content
     * and checks it against the messageDigest attribute and the signature.
     * @param rawContent the content octets, without tag and length.
     * @throws PKCS7Exception when the signature does not verify.
     */
    public void verify(byte[] rawContent) throws PKCS7Exception {
        try {
            MessageDigest md = MessageDigest.getInstance(getDigestAlgorithm().getAlgName(), "Lordara");
            byte[] digest = md.digest(rawContent);
            byte[] signed = rawContent;
            // With authenticated attributes, the signature covers the DER of the attributes, not
            // the content. The content digest must be checked against the messageDigest attribute
            // before digest is replaced by the digest of the attributes.
            if (signerInfo.hasAuthenticatedAttributes()) {
                checkAttributes(digest);
                signed = signerInfo.getDERAuthAttrs();
                digest = md.digest(signed);
            }
            // RSA15 is tried first, over the digest computed here. PSS is tried second, over the
            // signed bytes, because that signature hashes its input itself. The method throws only
            // when both fail.
            if (!verifyNonHashed(digest, signerInfo.getEncryptedDigest())
                    && !verifyPSS(signed))
                throw new PKCS7Exception("signature verification failed");
        } catch (PKCS7Exception ex) {
            // Rethrown as is, so the message is not wrapped a second time. Any other failure, such
            // as an unknown algorithm or a null certificate, becomes a PKCS7Exception.
            throw ex;
        } catch (Exception ex) {
            throw new PKCS7Exception(ex.toString());
        }
    }

    /**
     * Verifies a signature made by SigningSigner.Simple_sign (version 0):
     * "&lt;digest&gt;withRSA" or PSS directly over the content.
     * @param rawContent the content octets, without tag and length.
     * @throws PKCS7Exception when the signature does not verify.
     */
    public void Simple_verify(byte[] rawContent) throws PKCS7Exception {
        try {
            // Here the Signature hashes the content itself, so no digest is computed beforehand.
            Signature sig = Signature.getInstance(getDigestAlgorithm().getAlgName() + "withRSA", "Lordara");
            sig.initVerify(cert.getPublicKey());
            sig.update(rawContent);
            if (!verify(sig, signerInfo.getEncryptedDigest()) && !verifyPSS(rawContent))
                throw new PKCS7Exception("signature verification failed");
        } catch (PKCS7Exception ex) {
            throw ex;
        } catch (Exception ex) {
            throw new PKCS7Exception(ex.toString());
        }
    }

    /**
     * Verifies a signature made by SigningSigner.encryptAndSign: decrypts
     * it with the content-encryption key, then verifies it.
     * @param digest the digest of the content.
     * @param sk the content-encryption key.
     * @param alg the content-encryption algorithm; its parameter is the IV.
     * @throws PKCS7Exception when the signature does not verify.
     */
    public void decryptAndVerify(byte[] digest, SecretKey sk, AlgorithmID alg) throws PKCS7Exception {
        try {
            Cipher cip = Cipher.getInstance(alg.getAlgName(), "Lordara");
            // mode 2: decrypt
            if (alg.getParameter() != null) {
                // The algorithm parameter must be a DER OCTET STRING holding the IV. Without a
                // parameter, the cipher is set up with the key alone.
                DERDecoder ivDecoder = new DERDecoder(alg.getParameter());
                cip.init(2, sk, new IvParameterSpec(ivDecoder.decodeOctetString()));
            } else {
                cip.init(2, sk);
            }
            // The encrypted digest field holds the signature encrypted with the content key. After
            // decryption it is verified like any other signature.
            byte[] signD = cip.doFinal(signerInfo.getEncryptedDigest());

            boolean ok;
            // Unlike verify, this path tries RSA15 only, with no PSS fallback. The digest comes
            // from the caller, so it must be the digest of the content under this SignerInfo's
            // algorithm.
            if (!signerInfo.hasAuthenticatedAttributes()) {
                ok = verifyNonHashed(digest, signD);
            } else {
                checkAttributes(digest);
                Signature sig = Signature.getInstance(getDigestAlgorithm().getAlgName() + "withRSA", "Lordara");
                sig.initVerify(cert.getPublicKey());
                sig.update(signerInfo.getDERAuthAttrs());
                ok = verify(sig, signD);
            }
            if (!ok)
                throw new PKCS7Exception("signature verification failed");
        } catch (PKCS7Exception ex) {
            throw ex;
        } catch (Exception ex) {
            throw new PKCS7Exception(ex.toString());
        }
    }

    // the messageDigest attribute must hold the digest, and the contentType
    // attribute, when present, the content type
    private void checkAttributes(byte[] digest) throws PKCS7Exception {
        if (!MessageDigest.isEqual(digest, signerInfo.getAttrMessageDigest()))
            throw new PKCS7Exception("message digest does not match");
        ASN1OID attrType = signerInfo.getAttrContentType();
        // The check is skipped when either the attribute or the expected type is absent. Leaving
        // contentType unset disables it.
        if (attrType != null && contentType != null && !attrType.equals(contentType))
            throw new PKCS7Exception("content type does not match");
    }

    /**
     * The digest arrives already computed. The spec only names its algorithm, so the signature
     * does not hash it again.
     */
    private boolean verifyNonHashed(byte[] digest, byte[] signature) throws Exception {
        Signature sig = Signature.getInstance("RSA", "Lordara");
        sig.setParameter(new NonHashedSignatureSpec(getDigestAlgorithm().getAlgName()));
        sig.initVerify(cert.getPublicKey());
        sig.update(digest);
        return verify(sig, signature);
    }

    private boolean verifyPSS(byte[] signed) throws Exception {
        Signature sig = new RSAPSSSignature(getDigestAlgorithm().getAlgName());
        // The PSS parameters are fixed here and are not read from the SignerInfo.
        sig.setParameter(new RSAPSSParameterSpec(new byte[20]));
        sig.initVerify(cert.getPublicKey());
        sig.update(signed);
        return verify(sig, signerInfo.getEncryptedDigest());
    }

    /**
     * A SignatureException counts as a failed check, so the caller can try the next scheme. Other
     * exceptions still propagate.
     */
    private static boolean verify(Signature sig, byte[] signature) {
        try {
            return sig.verify(signature);
        } catch (SignatureException ex) {
            return false;
        }
    }
}
