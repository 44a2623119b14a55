/*
 * Builds and opens a PKCS#7 EnvelopedData. Sealing takes a symmetric session key, either generated
 * with the "Lordara" provider's KeyGenerator or supplied by the caller. It encrypts the content
 * into encryptedContentInfo, then hands the raw key bytes to each Sealer, which adds one
 * RecipientInfo. Opening picks the first RecipientInfo whose private key the PKCS7KeyManager
 * returns and RSA-decrypts the session key with it. It then rebuilds a SecretKey through
 * SecretKeyFactory and decrypts the content into plainContent. encode and decode write and read
 * SEQUENCE { version, SET OF RecipientInfo, EncryptedContentInfo } in that order.
 */
package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.cryptox.Cipher;
import com.lordara.cryptox.SecretKeyFactory;
import com.lordara.cryptox.spec.IvParameterSpec;
import com.lordara.pki.util.ArrayComparator;
import com.lordara.pki.util.Hex;
import com.lordara.provider.crypto.spec.RSAOAEPParameterSpec;

import java.security.PrivateKey;
import java.util.Vector;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The inherited status field drives the order of calls: seal and decode set it to 3, which open
 * and encode require, and a successful open sets it to 2, so a second open is refused.
 */
public class EnvelopedData extends PKCS7EncryptedType {

    /**
     * Static, so it switches logging for every instance at once; when true, seal and open print
     * algorithm names, IV parameters, key lengths and content to standard output.
     */
    public static boolean debug = false;

    /**
     * Written as the first INTEGER of the sequence; stays 0 unless decode overwrites it with the
     * value read.
     */
    private int version;
    /**
     * Holds RecipientInfo objects; each seal call appends one per Sealer, and decode appends what
     * it reads, so neither clears earlier entries.
     */
    private Vector recipientInfos;

    /**
     * Its bytes become the IV in open(km, hashAlg) when the content algorithm carries no parameter
     * or only an ASN.1 NULL.
     */
    private static final String IV_SPEC = "LORDARA PKCS7LIB";

    /**
     * Session key from the last seal call; it stays null on an instance that was only decoded or
     * opened.
     */
    private SecretKey secretKey = null;

    /**
     * Starts with version 0, no recipients and an empty EncryptedContentInfo that a seal call or
     * decode fills in.
     */
    public EnvelopedData() {
        version = 0;
        recipientInfos = new Vector();
        encryptedContentInfo = new EncryptedContentInfo();
    }

    /**
     * Content encryption algorithm of the EncryptedContentInfo.
     * 
     * @return AlgorithmID of the EncryptedContentInfo
     */
    public AlgorithmID getContentEncAlg() {
        return encryptedContentInfo.getContentEncryptionAlgorithm();
    }

    public ASN1OID getType() {
        return PKCS7Factory.envelopedData;
    }

    private int extractValue(byte[] rawContent) {
        int idx = 2;

        if (rawContent[1] == (byte) 0x80) { // indefinite length	
        } else {
            if ((rawContent[1] & (byte) 0x80) != 0)
                idx += rawContent[1] & (byte) 0x7f;
        }
        return idx;
    }

    /**
     * Passes null for both the IV and the key, so the six-argument overload generates a key and
     * leaves the IV choice to the algorithm parameter.
     */
    public void seal(AlgorithmID contentEncAlg, Sealer sealers[], String sessionKeyPadding,
            String signatureHashAlg) throws PKCS7Exception {
        seal(contentEncAlg, null, null, sealers, sessionKeyPadding, signatureHashAlg);
    }

    /**
     * Always generates a fresh session key and wraps it with the one-argument encryptKey, so no
     * padding or hash name reaches the sealers.
     */
    public void seal(AlgorithmID contentEncAlg, Sealer sealers[]) throws PKCS7Exception {

        if (debug) {
            System.out.print("[EnvelopedData] seal contentAlg:[" + contentEncAlg.getAlgName()
                    + "], IV:[");

            if (contentEncAlg.getParameter() == null)
                System.out.println("[null]");
            else
                System.out.println(Hex.dumpHex(contentEncAlg.getParameter()) + "]");
        }

        // Set before encrypt, since encryption reads and may fill in this AlgorithmID's parameter.
        encryptedContentInfo.setContentEncryptionAlgorithm(contentEncAlg);

        try {
            // The algorithm name of the AlgorithmID doubles as the KeyGenerator name, so it must
            // be one the "Lordara" provider knows; a lookup failure is wrapped below as
            // PKCS7Exception.
            KeyGenerator kg = KeyGenerator.getInstance(contentEncAlg.getAlgName(), "Lordara");
            SecretKey skey = kg.generateKey();
            secretKey = skey;

            PKCS7Type content = getContent();

            // Text content is encrypted as its toString bytes in the platform default charset;
            // Data content replaces them with its raw bytes.
            byte plainContent[] = getContent().toString().getBytes();

            if (content instanceof Data) { // for binary
                plainContent = ((Data) content).getRawContent();
            }

            if (debug) {
                System.out.println("[EnvelopedData] seal plainContent Length : "
                        + content.toString().length());
            }
            if (debug) {
                System.out.println("[EnvelopedData] seal plainContent : "
                        + new String(content.toString()));
            }

            // contentEncAlg.Parameter == null => a fresh IV, written into the parameter
            // contentEncAlg.Parameter != null => con param = param
            encryptedContentInfo.encrypt(skey, plainContent);
            // Marks the envelope as sealed, which encode and open check for.
            status = 3;

            // The same raw key bytes go to every sealer, so all recipients unwrap one shared
            // session key.
            byte rawKey[] = skey.getEncoded();

            // An empty sealers array yields an envelope with no RecipientInfo, which open later
            // rejects.
            for (int i = 0; i < sealers.length; i++) {
                sealers[i].encryptKey(rawKey);
                recipientInfos.add(sealers[i].getRecipientInfo());
            }
        } catch (PKCS7Exception ex) {
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new PKCS7Exception(ex.toString());
        }
    }

    /**
     * Delegates with a null key, so the six-argument overload generates one.
     */
    public void seal(AlgorithmID contentEncAlg, byte[] iv, Sealer sealers[],
            String sessionKeyPadding, String signatureHashAlg) throws PKCS7Exception {
        seal(contentEncAlg, iv, null, sealers, sessionKeyPadding, signatureHashAlg);
    }

    /**
     * The most general overload: a null skey means a fresh key is generated, and a null iv leaves
     * the IV to the algorithm parameter. sessionKeyPadding and signatureHashAlg are passed on to
     * each sealer's key wrapping.
     */
    public void seal(AlgorithmID contentEncAlg, byte[] iv, SecretKey skey, Sealer sealers[],
            String sessionKeyPadding, String signatureHashAlg) throws PKCS7Exception {

        if (debug) {
            System.out.print("[EnvelopedData] seal contentAlg:[" + contentEncAlg.getAlgName()
                    + "], IV:[");

            if (contentEncAlg.getParameter() == null)
                System.out.println("null]");
            else
                System.out.println(Hex.dumpHex(contentEncAlg.getParameter()) + "]");
        }

        encryptedContentInfo.setContentEncryptionAlgorithm(contentEncAlg);

        try {
            // SecretKey generation
            if (null == skey) {
                KeyGenerator kg = KeyGenerator.getInstance(contentEncAlg.getAlgName(), "Lordara");
                skey = kg.generateKey();
            }
            secretKey = skey;

            PKCS7Type content = getContent();

            byte plainContent[] = getContent().toString().getBytes();

            if (content instanceof Data) { // for binary
                plainContent = ((Data) content).getRawContent();
            }

            if (debug) {
                System.out.println("[EnvelopedData] seal plainContent Length : "
                        + content.toString().length());
            }
            if (debug) {
                System.out
                        .println("[EnvelopedData] seal plainContent : " + Hex.dumpHex(plainContent));
            }
            if (debug) {
                System.out.println("[EnvelopedData] seal key length : " + skey.getEncoded().length);
            }

            IvParameterSpec ivParameterSpec = null;

            // IV param == null and contentEncAlg.Parameter == null => a fresh IV, written into the parameter
            // IV param == null and contentEncAlg.Parameter != null
            // => con param = param
            if (iv == null) {
                encryptedContentInfo.encrypt(skey, plainContent);
            } else {
                // A caller-supplied IV is wrapped and handed to encrypt explicitly instead of
                // relying on the algorithm parameter.
                ivParameterSpec = new IvParameterSpec(iv);
                encryptedContentInfo.encrypt(skey, ivParameterSpec, plainContent);
            }
            status = 3;

            byte rawKey[] = skey.getEncoded();

            for (int i = 0; i < sealers.length; i++) {
                // Unlike the other overloads, the three-argument encryptKey lets each sealer use
                // the given padding and hash name.
                sealers[i].encryptKey(rawKey, sessionKeyPadding, signatureHashAlg);
                recipientInfos.add(sealers[i].getRecipientInfo());
            }
        } catch (PKCS7Exception ex) {
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new PKCS7Exception(ex.toString());
        }
    }

    /**
     * Always builds an IvParameterSpec from iv and always generates a fresh key; sealers get the
     * one-argument encryptKey.
     */
    public void seal(AlgorithmID contentEncAlg, byte[] iv, Sealer sealers[]) throws PKCS7Exception {

        if (debug) {
            System.out.print("[EnvelopedData] seal contentAlg:[" + contentEncAlg.getAlgName()
                    + "], IV:[");

            if (contentEncAlg.getParameter() == null)
                System.out.println("null]");
            else
                System.out.println(Hex.dumpHex(contentEncAlg.getParameter()) + "]");
        }

        encryptedContentInfo.setContentEncryptionAlgorithm(contentEncAlg);

        try {
            KeyGenerator kg = KeyGenerator.getInstance(contentEncAlg.getAlgName(), "Lordara");
            SecretKey skey = kg.generateKey();
            secretKey = skey;

            PKCS7Type content = getContent();

            byte plainContent[] = getContent().toString().getBytes();

            if (content instanceof Data) { // for binary
                plainContent = ((Data) content).getRawContent();
            }

            if (debug) {
                System.out.println("[EnvelopedData] seal plainContent Length : "
                        + content.toString().length());
            }
            if (debug) {
                System.out.println("[EnvelopedData] seal plainContent : "
                        + new String(content.toString()));
            }

            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            encryptedContentInfo.encrypt(skey, ivParameterSpec, plainContent);
            status = 3;

            byte rawKey[] = skey.getEncoded();

            for (int i = 0; i < sealers.length; i++) {
                sealers[i].encryptKey(rawKey);
                recipientInfos.add(sealers[i].getRecipientInfo());
            }
        } catch (PKCS7Exception ex) {
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new PKCS7Exception(ex.toString());
        }
    }

    /**
     * Uses the caller's key as the session key; secretKey is assigned before the try, so it holds
     * this key even if encryption then fails.
     */
    public void seal(AlgorithmID contentEncAlg, SecretKey skey, Sealer sealers[])
            throws PKCS7Exception {

        if (debug) {
            System.out.println("[EnvelopedData] contentAlg:[" + contentEncAlg.getAlgName() + "]");
        }

        encryptedContentInfo.setContentEncryptionAlgorithm(contentEncAlg);
        secretKey = skey;

        try {
            PKCS7Type content = getContent();

            byte plainContent[] = getContent().toString().getBytes();

            if (content instanceof Data) { // for binary
                plainContent = ((Data) content).getRawContent();
            }

            if (debug) {
                System.out.println("[EnvelopedData] seal plainContent Length : "
                        + content.toString().length());
            }
            if (debug) {
                System.out.println("[EnvelopedData] seal plainContent : "
                        + new String(content.toString()));
            }

            encryptedContentInfo.encrypt(skey, plainContent);
            status = 3;

            byte rawKey[] = skey.getEncoded();

            for (int i = 0; i < sealers.length; i++) {
                sealers[i].encryptKey(rawKey);
                recipientInfos.add(sealers[i].getRecipientInfo());
            }
        } catch (PKCS7Exception ex) {
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new PKCS7Exception(ex.toString());
        }
    }

    public void open(PKCS7KeyManager km) throws PKCS7Exception {
        // Uses "SHA1" as the hash name in the OAEP parameters for unwrapping the session key.
        open(km, "SHA1");
    }

    public void open2(PKCS7KeyManager km, byte iv[]) throws PKCS7Exception {
        // Passes null modeAndPadding, so the key cipher name is plain "RSA", and the caller's iv
        // is always used for the content.
        open(km, iv, null);
    }

    public void open(PKCS7KeyManager km, String hashAlg) throws PKCS7Exception {
        // Only a sealed or decoded envelope (status 3) can be opened.
        if (3 != status)
            throw new PKCS7Exception("The envelope is opened");

        try {
            byte rawKey[] = null;
            // Recipients are tried in order; one without a private key is skipped unless it is the
            // last, in which case the search fails. With three recipients where only the second
            // has a key: i=0 continues, i=1 decrypts and breaks. If the chosen key fails to
            // decrypt, the exception ends the open without trying later recipients.
            for (int i = 0; i < recipientInfos.size(); i++) {
                RecipientInfo ri = (RecipientInfo) recipientInfos.elementAt(i);
                PrivateKey privKey = km.getPrivateKey(ri.getIssuerAndSerialNumber());

                if (privKey == null) {
                    if (recipientInfos.size() - 1 == i) {
                        throw new PKCS7Exception("KeyManager have no PrivateKey for any recipient");
                    } else
                        continue;
                }

                String algName = "RSA/ECB/AutoPadding"; // for rsaEncryption and RSAES-OAEP alike
                // One cipher name serves both key transport schemes, so no branch on the
                // recipient's key encryption algorithm is made here.
                Cipher cipher = Cipher.getInstance(algName, "Lordara");
                cipher.init(2, privKey, new RSAOAEPParameterSpec(hashAlg, null));
                rawKey = cipher.doFinal(ri.getEncryptedKey());
                // Stores the recovered session key on the RecipientInfo as well as using it below.
                ri.setRawKey(rawKey);

                if (debug) {
                    System.out.println("[EnvelopedData] RecipientInfo decrypted rawKey size :["
                            + rawKey.length + "]");
                }
                break;
            }

            String contentEncAlgName = encryptedContentInfo.getContentEncryptionAlgorithm()
                    .getAlgName();

            if (debug) {
                System.out.println("[EnvelopedData] EncryptedContentInfo.Algorithm["
                        + contentEncAlgName + "]");
            }

            // With an empty recipient list the loop never runs and rawKey stays null, which
            // SecretKeySpec rejects; that exception is wrapped as PKCS7Exception.
            SecretKeySpec kspec = new SecretKeySpec(rawKey, contentEncAlgName);

            if (debug) {
                System.out.println("[EnvelopedData] open method SecretKeySpec Created!"); // for
                // Debug
            }

            // The key spec goes through the provider's factory so the content cipher receives that
            // provider's own key object.
            SecretKeyFactory skf = SecretKeyFactory.getInstance(contentEncAlgName, "Lordara");

            if (debug) {
                System.out.println("[EnvelopedData] open method SecretKeyFactory Created!"); // for
                // Debug
            }

            SecretKey sk = skf.generateSecret(kspec);

            if (debug) {
                System.out.println("[EnvelopedData] open method SecretKey Created!"); // for Debug
            }

            byte[] algorithmidParam = encryptedContentInfo.getContentEncryptionAlgorithm()
                    .getParameter();

            if (debug) {
                if (algorithmidParam == null) {
                    System.out.println("[EnvelopedData] open method AlgorithmIDParameter [null]"); // for
                    // Debug
                } else {
                    System.out.println("[EnvelopedData] open method AlgorithmIDParameter ["
                            + Hex.dumpHex(algorithmidParam) + "]"); // for Debug
                }
            }

            // No algorithm parameter (null or ASN.1 NULL "0500"), as in older envelopes: the fixed IV
            if ((algorithmidParam != null) && !("0500".equals(Hex.dumpHex(algorithmidParam)))) {
                // A real parameter, such as an encoded IV, is left to decrypt to read from the
                // AlgorithmID.
                plainContent = encryptedContentInfo.decrypt(sk);
            } else {
                // Reached when the parameter is null or dumps as "0500", the DER encoding 05 00 of
                // NULL.
                IvParameterSpec ivParameterSpec = new IvParameterSpec(IV_SPEC.getBytes());
                plainContent = encryptedContentInfo.decrypt(sk, ivParameterSpec);
            }

            if (debug) {
                System.out.println("[EnvelopedData] plainContent Hex:["
                        + Hex.dumpHex(plainContent) + "]"); // for Debug
            }

            // Marks the envelope as opened, so a later open call throws.
            status = 2;
        } catch (PKCS7Exception ex) {
            // The trace is printed to both standard error and standard output before the exception
            // is rethrown.
            ex.printStackTrace();
            ex.printStackTrace(System.out);
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace();
            ex.printStackTrace(System.out);
            throw new PKCS7Exception(ex.toString());
        }
    }

    /**
     * modeAndPadding is appended straight after "RSA", so it must begin with a slash:
     * "/ECB/PKCS1Padding" gives "RSA/ECB/PKCS1Padding". The key cipher is initialised without OAEP
     * parameters here.
     */
    public void open(PKCS7KeyManager km, byte iv[], String modeAndPadding) throws PKCS7Exception {
        if (3 != status)
            throw new PKCS7Exception("The envelope is opened");

        try {
            byte rawKey[] = null;
            for (int i = 0; i < recipientInfos.size(); i++) {
                RecipientInfo ri = (RecipientInfo) recipientInfos.elementAt(i);
                PrivateKey privKey = km.getPrivateKey(ri.getIssuerAndSerialNumber());
                if (privKey == null) {
                    if (recipientInfos.size() - 1 == i) {
                        throw new PKCS7Exception("KeyManager have no PrivateKey for any recipient");
                    } else
                        continue;
                }

                String algName = "RSA" // for rsaEncryption and RSAES-OAEP alike
                        + (modeAndPadding != null ? modeAndPadding : "");
                Cipher cipher = Cipher.getInstance(algName, "Lordara");
                cipher.init(2, privKey);
                rawKey = cipher.doFinal(ri.getEncryptedKey());
                ri.setRawKey(rawKey);

                if (debug) {
                    System.out.println("[EnvelopedData] RecipientInfo decrypted rawKey size :["
                            + rawKey.length + "]");
                }
                break;
            }

            String contentEncAlgName = encryptedContentInfo.getContentEncryptionAlgorithm()
                    .getAlgName();

            if (debug) {
                System.out.println("[EnvelopedData] EncryptedContentInfo.Algorithm["
                        + contentEncAlgName + "]");
            }

            SecretKeySpec kspec = new SecretKeySpec(rawKey, contentEncAlgName);

            if (debug) {
                System.out.println("[EnvelopedData] open method SecretKeySpec Created!"); // for
                // Debug
            }

            SecretKeyFactory skf = SecretKeyFactory.getInstance(contentEncAlgName, "Lordara");

            if (debug) {
                System.out.println("[EnvelopedData] open method SecretKeyFactory Created!"); // for
                // Debug
            }

            SecretKey sk = skf.generateSecret(kspec);

            if (debug) {
                System.out.println("[EnvelopedData] open method SecretKey Created!"); // for Debug
            }

            // The caller's IV is always used, whatever parameter the content algorithm carries.
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            plainContent = encryptedContentInfo.decrypt(sk, ivParameterSpec);

            if (debug) {
                System.out.println("[EnvelopedData] plainContent Hex:[" + Hex.dumpHex(plainContent)
                        + "]"); // for Debug
            }
            // Same state change as the other open overload: status 2 blocks further opens.
            status = 2;
        } catch (PKCS7Exception ex) {
            ex.printStackTrace();
            ex.printStackTrace(System.out);
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace();
            ex.printStackTrace(System.out);
            throw new PKCS7Exception(ex.toString());
        }
    }

    /**
     * Sorts v in place by ascending DER encoding, the order DER requires for SET OF; when isDER is
     * false, v is left untouched.
     */
    public static void sortDERSet(Vector v, boolean isDER) throws ASN1Exception {
        if (isDER) {
            // Each element is encoded once up front, so comparisons work on bytes rather than
            // re-encoding per pair.
            byte[][] array = new byte[v.size()][];
            for (int i = 0; i < v.size(); i++) {
                DEREncoder enc = new DEREncoder();
                ASN1Type at = (ASN1Type) v.elementAt(i);
                at.encode(enc);
                array[i] = enc.toByteArray();
            }

            // Exchange sort: whenever array[i] compares greater than array[j], both the byte
            // arrays and the vector elements swap. This keeps array[k] the encoding of element k;
            // for encodings [B, A] with B greater, one swap gives [A, B].
            for (int i = 0; i < v.size() - 1; i++) {
                for (int j = i + 1; j < v.size(); j++) {
                    if (ArrayComparator.compare(array[i], array[j]) > 0) {
                        byte[] temp = array[i];
                        array[i] = array[j];
                        array[j] = temp;
                        Object tempObj = v.elementAt(i);
                        v.setElementAt(v.elementAt(j), i);
                        v.setElementAt(tempObj, j);
                    }
                }
            }
        }
    }

    public void encode(ASN1Encoder enc) throws ASN1Exception {
        // Only a sealed or decoded envelope can be encoded; plain content has no ciphertext or
        // recipients yet.
        if (status != 3)
            throw new ASN1Exception("not enveloped for plain content");

        // DER !=BER 일경우 RecipientInfo를 정렬한다.
        sortDERSet(recipientInfos, (enc instanceof DEREncoder));

        // The DER sort above reorders recipientInfos itself, so getRecipientInfos shows the sorted
        // order after a DER encode.
        int seqId = enc.encodeSequence(true);
        enc.encodeInteger(version);
        // RecipientInfos go inside the SET OF; endOf closes the set before the encrypted content
        // and the outer sequence last, matching how they were opened.
        int setId = enc.encodeSetOf(true);

        for (int i = 0; i < recipientInfos.size(); i++) {
            RecipientInfo ri = (RecipientInfo) recipientInfos.elementAt(i);
            ri.encode(enc);
        }

        enc.endOf(setId);
        encryptedContentInfo.encode(enc);
        enc.endOf(seqId);
    }

    public void decode(ASN1Decoder dec) throws ASN1Exception {
        // Reads fields in the order encode writes them; recipients are appended to the existing
        // list, so a fresh instance gives a clean result.
        int seqId = dec.decodeSequence();
        version = dec.decodeIntegerAsInt();

        int setId = dec.decodeSetOf();

        // Decodes RecipientInfos until the SET OF ends, so an empty set leaves the list as it was.
        while (!dec.endOf(setId)) {
            RecipientInfo ri = new RecipientInfo();
            ri.decode(dec);
            recipientInfos.add(ri);
        }

        encryptedContentInfo.decode_Expl(dec);
        dec.endOf(seqId);
        // A decoded envelope counts as sealed, so open and encode accept it.
        status = 3;
    }

    public Vector getRecipientInfos() {
        // Returns the field itself, so changes through it alter what encode writes.
        return recipientInfos;
    }

    public EncryptedContentInfo getEncryptedContentInfo() {
        return encryptedContentInfo;
    }

    /**
     * @return Returns the secretKey.
     */
    public SecretKey getSecretKey() {
        // Null until one of the seal overloads has run on this instance.
        return secretKey;
    }
}
