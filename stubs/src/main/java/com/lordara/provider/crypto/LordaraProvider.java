/* Stand-in for the vendor's JCA provider com.lordara.provider.crypto.LordaraProvider (not in this
   tree): serves the vendor's algorithm names by handing them to BouncyCastle's or the JDK's
   implementations, plus the glue no package serves (NonHashed RSA, RSA AutoPadding, PEOBE
   parameters, PBMAC1, PKCS #5/#12 password keys). Callers register it themselves. */
package com.lordara.provider.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.AlgorithmParametersSpi;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.MacSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.encodings.OAEPEncoding;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.jcajce.provider.util.DigestFactory;

import com.lordara.cryptox.spec.PEOBEParameterSpec;
import com.lordara.provider.crypto.spec.NonHashedSignatureSpec;
import com.lordara.provider.crypto.spec.PBEKeySpec16;
import com.lordara.provider.crypto.spec.PBMAC1ParameterSpec;
import com.lordara.provider.pkcs.pkcs5.PBEKey;

/**
 * The "Lordara" provider. Register it with {@code Security.addProvider(new LordaraProvider())}.
 */
public class LordaraProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "Lordara";

    private static final String BC = "org.bouncycastle.jcajce.provider.";
    private static final String SELF = LordaraProvider.class.getName() + "$";
    private static final String[] DIGESTS = {"MD2", "MD5", "SHA1", "SHA224", "SHA256", "SHA384", "SHA512"};
    /** Content-encryption names: the cipher (mode and padding set by name), the key generator. */
    private static final String[] CONTENT = {"SEED/CBC", "SEED$ECB", "SEED$KeyGen",
        "DESede/CBC", "DESede$ECB", "DESede$KeyGenerator",
        "AES128/CBC", "AES$ECB", "AES$KeyGen128",
        "AES192/CBC", "AES$ECB", "AES$KeyGen192",
        "AES256/CBC", "AES$ECB", "AES$KeyGen256"};
    private static final String[] PBES = {"PBEWithSHAAnd40BitRC2", BC + "symmetric.RC2$PBEWithSHAAnd40BitRC2",
        "PBEWithSHAAnd128BitRC2", BC + "symmetric.RC2$PBEWithSHAAnd128BitRC2",
        "PBEWithSHAAnd3KeyTripleDES", BC + "symmetric.DESede$PBEWithSHAAndDES3Key",
        "PBEWithSHAAnd2KeyTripleDES", BC + "symmetric.DESede$PBEWithSHAAndDES2Key",
        "PEOBEWithSHA1AndSeedcbc", "com.lordara.vendor.lordara.PEOBEWithSHA1AndSeedcbc"};

    public LordaraProvider() {
        super(NAME, "1.0", "Lordara provider (BouncyCastle and JDK based stand-in)");
        for (String d : DIGESTS) {
            put("MessageDigest." + d, BC + "digest." + d + "$Digest");
            put("Signature." + d + "withRSA", BC + "asymmetric.rsa.DigestSignatureSpi$" + d);
            put("Mac.HMACwith" + d, BC + "digest." + d + "$HashMac");
        }
        put("Signature.RSA", SELF + "NonHashedRSA");
        put("Cipher.RSA", BC + "asymmetric.rsa.CipherSpi$PKCS1v1_5Padding");
        put("Cipher.RSA/ECB/AutoPadding", SELF + "AutoPaddingRSA");
        put("KeyFactory.RSA", BC + "asymmetric.rsa.KeyFactorySpi");
        put("KeyFactory.DSA", BC + "asymmetric.dsa.KeyFactorySpi");
        put("KeyFactory.DH", BC + "asymmetric.dh.KeyFactorySpi");
        for (int i = 0; i < CONTENT.length; i += 3) {
            String c = CONTENT[i];
            String cipher = c.substring(0, c.indexOf('/'));
            put("Cipher." + cipher, BC + "symmetric." + CONTENT[i + 1]);
            put("KeyGenerator." + c, BC + "symmetric." + CONTENT[i + 2]);
            put("AlgorithmParameters." + c, BC + "symmetric.util.IvAlgorithmParameters");
            put("SecretKeyFactory." + c, SELF + "SecretKeys");
        }
        put("SecretKeyFactory.SEED", SELF + "SecretKeys");
        put("SecretKeyFactory.PKCS5", SELF + "SecretKeys");
        for (int i = 0; i < PBES.length; i += 2) {
            put("Cipher." + PBES[i], PBES[i + 1]);
            put("SecretKeyFactory." + PBES[i], SELF + "SecretKeys");
        }
        put("AlgorithmParameters.PEOBE", SELF + "PEOBEParameters");
        put("Mac.PBMAC1", SELF + "PBMAC1");
        put("SecureRandom.X9.17", SELF + "Random");
        put("SecureRandom.HASHDRBGSHA256", SELF + "Random");
        put("SecureRandom.FIPS186-2Appendix3", SELF + "Random");
    }

    /** BouncyCastle digest by the vendor name ("SHA1", "SHA256", ...). */
    public static Digest digest(String name) throws NoSuchAlgorithmException {
        Digest d = DigestFactory.getDigest(name);
        if (d == null) {
            throw new NoSuchAlgorithmException(name);
        }
        return d;
    }

    /** BouncyCastle key parameters of an RSA private or public key. */
    public static AsymmetricKeyParameter rsaKey(Key key) throws InvalidKeyException {
        try {
            return key instanceof PrivateKey ? PrivateKeyFactory.createKey(key.getEncoded())
                : PublicKeyFactory.createKey(key.getEncoded());
        } catch (IOException | RuntimeException e) {
            throw new InvalidKeyException(e.toString());
        }
    }

    /**
     * SecretKeyFactory: SecretKeySpec gives a cryptox key, PBEKeySpec a {@link PBEKey} (UTF-8
     * bytes; PBEKeySpec16 gives BMPString + 00 00).
     */
    public static class SecretKeys extends SecretKeyFactorySpi {

        protected SecretKey engineGenerateSecret(KeySpec spec) throws InvalidKeySpecException {
            if (spec instanceof SecretKeySpec) {
                SecretKeySpec s = (SecretKeySpec) spec;
                return new com.lordara.cryptox.spec.SecretKeySpec(s.getEncoded(), s.getAlgorithm());
            }
            if (spec instanceof PBEKeySpec) {
                char[] pw = ((PBEKeySpec) spec).getPassword();
                byte[] bytes = spec instanceof PBEKeySpec16 ? PBEParametersGenerator.PKCS12PasswordToBytes(pw)
                    : PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(pw);
                PBEKey key = new PBEKey(bytes);
                Arrays.fill(pw, '\0');
                Arrays.fill(bytes, (byte) 0);
                return key;
            }
            throw new InvalidKeySpecException("SecretKeySpec or PBEKeySpec is needed");
        }

        protected KeySpec engineGetKeySpec(SecretKey key, Class<?> spec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("not supported");
        }

        protected SecretKey engineTranslateKey(SecretKey key) {
            return key;
        }
    }

    /**
     * Signature "RSA": PKCS #1 v1.5 over the input as given; with {@link NonHashedSignatureSpec} the
     * input is a digest and is wrapped in a DigestInfo first.
     */
    public static class NonHashedRSA extends SignatureSpi {

        private final ByteArrayOutputStream data = new ByteArrayOutputStream();
        private ASN1ObjectIdentifier digestOid;
        private PKCS1Encoding rsa;

        protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
            if (!(params instanceof NonHashedSignatureSpec)) {
                throw new InvalidAlgorithmParameterException("NonHashedSignatureSpec is needed");
            }
            String name = ((NonHashedSignatureSpec) params).getDigestName();
            digestOid = "MD2".equalsIgnoreCase(name) ? PKCSObjectIdentifiers.md2 : DigestFactory.getOID(name);
            if (digestOid == null) {
                throw new InvalidAlgorithmParameterException("Unknown digest " + name);
            }
        }

        private void init(boolean sign, Key key) throws InvalidKeyException {
            rsa = new PKCS1Encoding(new RSABlindedEngine());
            rsa.init(sign, rsaKey(key));
            data.reset();
        }

        protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
            init(true, key);
        }

        protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
            init(false, key);
        }

        protected void engineUpdate(byte b) {
            data.write(b);
        }

        protected void engineUpdate(byte[] b, int off, int len) {
            data.write(b, off, len);
        }

        private byte[] toBeSigned() throws SignatureException {
            byte[] in = data.toByteArray();
            data.reset();
            if (digestOid == null) {
                return in;
            }
            try {
                return new DigestInfo(new AlgorithmIdentifier(digestOid, DERNull.INSTANCE), in)
                    .getEncoded(ASN1Encoding.DER);
            } catch (IOException e) {
                throw new SignatureException(e.toString());
            }
        }

        protected byte[] engineSign() throws SignatureException {
            byte[] in = toBeSigned();
            try {
                return rsa.processBlock(in, 0, in.length);
            } catch (InvalidCipherTextException | RuntimeException e) {
                throw new SignatureException(e.toString());
            }
        }

        protected boolean engineVerify(byte[] sig) throws SignatureException {
            byte[] expected = toBeSigned();
            try {
                return MessageDigest.isEqual(expected, rsa.processBlock(sig, 0, sig.length));
            } catch (InvalidCipherTextException | RuntimeException e) {
                return false;
            }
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

    /**
     * Cipher "RSA/ECB/AutoPadding". Decryption takes OAEP (digest of the OAEPParameterSpec, SHA1 by
     * default) and falls back to PKCS #1 v1.5; encryption uses OAEP when an OAEPParameterSpec is
     * given, PKCS #1 v1.5 otherwise.
     */
    public static class AutoPaddingRSA extends CipherSpi {

        private final ByteArrayOutputStream data = new ByteArrayOutputStream();
        private AsymmetricBlockCipher oaep;
        private AsymmetricBlockCipher pkcs1;
        private boolean encrypt;

        protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
            if (!mode.equalsIgnoreCase("ECB")) {
                throw new NoSuchAlgorithmException(mode);
            }
        }

        protected void engineSetPadding(String padding) throws NoSuchPaddingException {
            if (!padding.equalsIgnoreCase("AutoPadding")) {
                throw new NoSuchPaddingException(padding);
            }
        }

        protected int engineGetBlockSize() {
            return 0;
        }

        protected int engineGetOutputSize(int inputLen) {
            return pkcs1 == null ? 0 : pkcs1.getOutputBlockSize();
        }

        protected byte[] engineGetIV() {
            return null;
        }

        protected AlgorithmParameters engineGetParameters() {
            return null;
        }

        protected void engineInit(int mode, Key key, SecureRandom random) throws InvalidKeyException {
            try {
                engineInit(mode, key, (AlgorithmParameterSpec) null, random);
            } catch (InvalidAlgorithmParameterException e) {
                throw new InvalidKeyException(e.toString());
            }
        }

        protected void engineInit(int mode, Key key, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            try {
                engineInit(mode, key, params == null ? null : params.getParameterSpec(OAEPParameterSpec.class), random);
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(e.toString());
            }
        }

        protected void engineInit(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            encrypt = mode == javax.crypto.Cipher.ENCRYPT_MODE || mode == javax.crypto.Cipher.WRAP_MODE;
            AsymmetricKeyParameter k = rsaKey(key);
            oaep = null;
            if (params instanceof OAEPParameterSpec || (!encrypt && params == null)) {
                try {
                    OAEPParameterSpec spec = params == null ? OAEPParameterSpec.DEFAULT : (OAEPParameterSpec) params;
                    byte[] label = ((PSource.PSpecified) spec.getPSource()).getValue();
                    String mgf = ((java.security.spec.MGF1ParameterSpec) spec.getMGFParameters()).getDigestAlgorithm();
                    oaep = new OAEPEncoding(new RSABlindedEngine(), digest(spec.getDigestAlgorithm()), digest(mgf), label);
                    oaep.init(encrypt, k);
                } catch (NoSuchAlgorithmException | ClassCastException e) {
                    throw new InvalidAlgorithmParameterException(e.toString());
                }
            } else if (params != null) {
                throw new InvalidAlgorithmParameterException("OAEPParameterSpec is needed");
            }
            pkcs1 = new PKCS1Encoding(new RSABlindedEngine());
            pkcs1.init(encrypt, k);
            data.reset();
        }

        protected byte[] engineUpdate(byte[] in, int off, int len) {
            data.write(in, off, len);
            return new byte[0];
        }

        protected int engineUpdate(byte[] in, int off, int len, byte[] out, int outOff) {
            data.write(in, off, len);
            return 0;
        }

        protected byte[] engineDoFinal(byte[] in, int off, int len) throws BadPaddingException {
            if (in != null) {
                data.write(in, off, len);
            }
            byte[] block = data.toByteArray();
            data.reset();
            if (oaep != null) {
                try {
                    return oaep.processBlock(block, 0, block.length);
                } catch (InvalidCipherTextException | RuntimeException e) {
                    if (encrypt) {
                        throw new BadPaddingException(e.toString());
                    }
                }
            }
            try {
                return pkcs1.processBlock(block, 0, block.length);
            } catch (InvalidCipherTextException | RuntimeException e) {
                throw new BadPaddingException("decryption failed");
            }
        }

        protected int engineDoFinal(byte[] in, int off, int len, byte[] out, int outOff) throws BadPaddingException {
            byte[] result = engineDoFinal(in, off, len);
            System.arraycopy(result, 0, out, outOff, result.length);
            return result.length;
        }
    }

    /**
     * AlgorithmParameters "PEOBE": {@link PEOBEParameterSpec} as DER
     * SEQUENCE { OCTET STRING salt, INTEGER iterationCount, UTF8String objectName OPTIONAL,
     * SEQUENCE OF UTF8String keyFactorIDs OPTIONAL }.
     */
    public static class PEOBEParameters extends AlgorithmParametersSpi {

        private PEOBEParameterSpec spec;

        protected void engineInit(AlgorithmParameterSpec params) throws InvalidParameterSpecException {
            if (!(params instanceof PEOBEParameterSpec)) {
                throw new InvalidParameterSpecException("PEOBEParameterSpec is needed");
            }
            spec = (PEOBEParameterSpec) params;
        }

        protected void engineInit(byte[] params) throws IOException {
            try {
                ASN1Sequence seq = ASN1Sequence.getInstance(params);
                String name = null;
                String[] ids = null;
                for (int i = 2; i < seq.size(); i++) {
                    if (seq.getObjectAt(i) instanceof DERUTF8String) {
                        name = ((DERUTF8String) seq.getObjectAt(i)).getString();
                    } else {
                        ASN1Sequence s = ASN1Sequence.getInstance(seq.getObjectAt(i));
                        ids = new String[s.size()];
                        for (int j = 0; j < ids.length; j++) {
                            ids[j] = DERUTF8String.getInstance(s.getObjectAt(j)).getString();
                        }
                    }
                }
                spec = new PEOBEParameterSpec(ASN1OctetString.getInstance(seq.getObjectAt(0)).getOctets(),
                    ASN1Integer.getInstance(seq.getObjectAt(1)).intValueExact(), name, ids);
            } catch (RuntimeException e) {
                throw new IOException("Bad PEOBE parameters: " + e);
            }
        }

        protected void engineInit(byte[] params, String format) throws IOException {
            engineInit(params);
        }

        @SuppressWarnings("unchecked")
        protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> type)
                throws InvalidParameterSpecException {
            if (!type.isInstance(spec)) {
                throw new InvalidParameterSpecException("PEOBEParameterSpec only");
            }
            return (T) spec;
        }

        protected byte[] engineGetEncoded() throws IOException {
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(new DEROctetString(spec.getSalt()));
            v.add(new ASN1Integer(spec.getIterationCount()));
            if (spec.getObjectName() != null) {
                v.add(new DERUTF8String(spec.getObjectName()));
            }
            if (spec.getKeyFactorIDs() != null) {
                ASN1EncodableVector ids = new ASN1EncodableVector();
                for (String id : spec.getKeyFactorIDs()) {
                    ids.add(new DERUTF8String(id));
                }
                v.add(new DERSequence(ids));
            }
            return new DERSequence(v).getEncoded(ASN1Encoding.DER);
        }

        protected byte[] engineGetEncoded(String format) throws IOException {
            return engineGetEncoded();
        }

        protected String engineToString() {
            return "PEOBE parameters: " + (spec == null ? "none" : spec.getObjectName());
        }
    }

    /**
     * Mac "PBMAC1" (RFC 8018): the key from PBKDF2 over the PBEKey's password bytes (as long as the
     * MAC when no key length is given), then the HMAC named by {@link PBMAC1ParameterSpec}.
     */
    public static class PBMAC1 extends MacSpi {

        private HMac hmac;

        protected int engineGetMacLength() {
            return hmac == null ? 0 : hmac.getMacSize();
        }

        protected void engineInit(Key key, AlgorithmParameterSpec params)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            if (!(params instanceof PBMAC1ParameterSpec)) {
                throw new InvalidAlgorithmParameterException("PBMAC1ParameterSpec is needed");
            }
            PBMAC1ParameterSpec p = (PBMAC1ParameterSpec) params;
            try {
                PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator(digest(hmacDigest(p.getPRF())));
                byte[] password = key.getEncoded();
                gen.init(password, p.getPBEParameterSpec().getSalt(), p.getPBEParameterSpec().getIterationCount());
                hmac = new HMac(digest(hmacDigest(p.getMacAlgorithm())));
                int keyLength = p.getKeyLength() > 0 ? p.getKeyLength() : hmac.getMacSize();
                KeyParameter k = (KeyParameter) gen.generateDerivedMacParameters(keyLength * 8);
                Arrays.fill(password, (byte) 0);
                hmac.init(k);
            } catch (NoSuchAlgorithmException e) {
                throw new InvalidAlgorithmParameterException(e.toString());
            }
        }

        private static String hmacDigest(String macName) throws NoSuchAlgorithmException {
            if (!macName.toUpperCase().startsWith("HMACWITH")) {
                throw new NoSuchAlgorithmException(macName);
            }
            return macName.substring(8);
        }

        protected void engineUpdate(byte input) {
            hmac.update(input);
        }

        protected void engineUpdate(byte[] input, int offset, int len) {
            hmac.update(input, offset, len);
        }

        protected byte[] engineDoFinal() {
            byte[] out = new byte[hmac.getMacSize()];
            hmac.doFinal(out, 0);
            return out;
        }

        protected void engineReset() {
            if (hmac != null) {
                hmac.reset();
            }
        }
    }

    /** SecureRandom "X9.17", "HASHDRBGSHA256", "FIPS186-2Appendix3": the JDK's DRBG. */
    public static class Random extends SecureRandomSpi {

        private static final long serialVersionUID = 1L;

        private final SecureRandom random;

        public Random() throws NoSuchAlgorithmException {
            // By default the JDK's DRBG is Hash_DRBG with SHA-256, which matches the
            // HASHDRBGSHA256 name. X9.17 and FIPS186-2Appendix3 get this same generator, not the
            // ANSI X9.17 or FIPS 186-2 Appendix 3 generators their names refer to.
            random = SecureRandom.getInstance("DRBG");
        }

        protected void engineSetSeed(byte[] seed) {
            random.setSeed(seed);
        }

        protected void engineNextBytes(byte[] bytes) {
            random.nextBytes(bytes);
        }

        protected byte[] engineGenerateSeed(int numBytes) {
            return random.generateSeed(numBytes);
        }
    }
}
