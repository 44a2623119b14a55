package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.ASN1Tag;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.BEREncoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.cryptox.Cipher;
import com.lordara.cryptox.spec.IvParameterSpec;
import com.lordara.pki.util.Hex;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;

import javax.crypto.SecretKey;

public class EncryptedContentInfo implements ASN1Type
{
    public static boolean debug = false;

   /*
    * EncryptedContentInfo ::= SEQUENCE {
    * contentType ContentType,
    * contentEncrytionAlgorithm AlgorithmIdentifier,
    * encryptedContent [0] IMPLICIT EncrytedContent OPTIONAL
    * }
    *
    * EncrytedContent ::= OCTET STRING
    */


    private ASN1OID contentType;
    private AlgorithmID contentEncryptionAlgorithm;
    private byte[] encryptedContent;

    public EncryptedContentInfo() {
        contentType = new ASN1OID();
        contentEncryptionAlgorithm = new AlgorithmID();
        encryptedContent = null;
    }

    public void encrypt(SecretKey key, byte[] data) throws PKCS7Exception {
        encrypt(key, data, 0, data.length);
    }

    public void encrypt(SecretKey key, IvParameterSpec ivSpec, byte[] data) throws PKCS7Exception {
        Cipher cip = null;
        try {
            cip = Cipher.getInstance(contentEncryptionAlgorithm.getAlgName(), "Lordara");
            cip.init(1, key, ivSpec); // 1 = encrypt mode
            encrypt(cip, data,0,data.length);
        } catch (Exception ex) {
            throw new PKCS7Exception(ex.toString());
        }
    }

    public void encrypt(SecretKey key, byte[] data, int start, int len) throws PKCS7Exception {
        Cipher cip = null;
        try {
            if (contentEncryptionAlgorithm.hasParameter()) {
                AlgorithmParameters ap = AlgorithmParameters.getInstance(
                        contentEncryptionAlgorithm.getAlgName(), "Lordara");
                ap.init(contentEncryptionAlgorithm.getParameter());
                cip = Cipher.getInstance(contentEncryptionAlgorithm.getAlgName(), "Lordara");
                cip.init(1, key, ap);
            } else {
                cip = Cipher.getInstance(contentEncryptionAlgorithm.getAlgName(), "Lordara");
                cip.init(1, key);
            }
            encrypt(cip, data, start, len);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new PKCS7Exception(ex.toString());
        }
    }

    public void encrypt(Cipher cip, byte[] data) throws PKCS7Exception {
        encrypt(cip, data, 0, data.length);
    }

    public void encrypt(Cipher cip, byte[] data, int start, int len) throws PKCS7Exception {
        try {
            encryptedContent = cip.doFinal(data, start, len);

            if (debug)
            {
                System.out.println("[EncryptedContentInfo] encrypt plain data :" + new String(data));
                System.out.println("[EncryptedContentInfo] encrypt enc data :" + Hex.dumpHex(encryptedContent));
            }
        } catch (Exception ex) {
            throw new PKCS7Exception(ex.toString());
        }
    }

    public byte[] decrypt(SecretKey key, IvParameterSpec ivSpec) throws PKCS7Exception {
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance(contentEncryptionAlgorithm.getAlgName(), "Lordara");
            cipher.init(2, key, ivSpec); // 2 = decrypt mode

            return decrypt(cipher);
        } catch (Exception ex) {
            throw new PKCS7Exception(ex.toString());
        }
    }

    public byte[] decrypt(SecretKey key) throws PKCS7Exception {
        Cipher cipher = null;
        try {
            if (contentEncryptionAlgorithm.hasParameter()) {

                if (debug){

                    System.out.println("[EncryptedContentInfo] decrypt contentEncryptionAlgorithm.hasParameter() : Yes");
                    System.out.println("[EncryptedContentInfo] decrypt AlgorithID.getAlgName = "+contentEncryptionAlgorithm.getAlgName());
                    System.out.println("[EncryptedContentInfo] decrypt AlgorithID.getParameter = "+Hex.dumpHex(contentEncryptionAlgorithm.getParameter()));

                }


                AlgorithmParameters ap = AlgorithmParameters.getInstance(
                        contentEncryptionAlgorithm.getAlgName(), "Lordara");
                ap.init(contentEncryptionAlgorithm.getParameter());
                cipher = Cipher.getInstance(contentEncryptionAlgorithm.getAlgName(), "Lordara");
                cipher.init(2, key, ap);
            } else {
                cipher = Cipher.getInstance(contentEncryptionAlgorithm.getAlgName(), "Lordara");
                cipher.init(2, key);
            }
            return decrypt(cipher);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new PKCS7Exception(ex.toString());
        }
    }

    public byte[] decrypt(Cipher cipher) throws PKCS7Exception {
        try {

            byte[] plainContent = cipher.doFinal(encryptedContent);

            if (debug)
            {
                System.out.println("[EncryptedContentInfo] decrypt EncryptedContent :  " + Hex.dumpHex(encryptedContent));
                System.out.println("[EncryptedContentInfo] decrypt plainContent :  " + new String(plainContent));
                System.out.println("[EncryptedContentInfo] decrypt EncryptedContentLength : " + encryptedContent.length);
                System.out.println("[EncryptedContentInfo] decrypt PlainContentLength : " + plainContent.length);
                System.out.println("[EncryptedContentInfo] decrypt ContentType : " + contentType);
                System.out.println("[EncryptedContentInfo] decrypt Cipher IV : " + Hex.dumpHex(cipher.getIV()));
            }

            if (contentType.equals(PKCS7Factory.data)) {     // contentType for Data
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                BEREncoder benc = new BEREncoder(baos);
                Data data = new Data(plainContent);
                data.encode(benc);
                benc.finish();
                return baos.toByteArray();
            } else {
                /*
                 * Decrypt된 plainContent byte array data를 parsing하기 위해
                 * tag(48) ,length(128), eoc(0,0)를 추가해 줌.
                 */
                byte[] ret = new byte[plainContent.length + 4];
                ret[0] = 48;
                ret[1] = (byte) 0x80;
                System.arraycopy(plainContent, 0, ret, 2, plainContent.length);
                ret[ret.length - 2] = 0;
                ret[ret.length - 1] = 0;

                return ret;               
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new PKCS7Exception(ex.toString());
        }
    }

    public void setContentEncryptionAlgorithm(AlgorithmID aid) {
        this.contentEncryptionAlgorithm = aid;
    }

    public AlgorithmID getContentEncryptionAlgorithm() {
        return this.contentEncryptionAlgorithm;
    }

    public void setContentType(ASN1OID oid) {
        this.contentType = oid;
    }

    public ASN1OID getContentType() {
        return this.contentType;
    }

    public byte[] getEncryptedContent() {
        return this.encryptedContent;
    }

    public void setEncryptedContent(byte[] encryptedContent) {
        this.encryptedContent = encryptedContent;
    }

    public void encode(ASN1Encoder enc) throws ASN1Exception {
        int seqId = enc.encodeSequence(true);

        enc.encodeObjectIdentifier(getContentType());
        contentEncryptionAlgorithm.encode(enc);
        if (encryptedContent != null) {
            enc.nextIsImplicit(ASN1Tag.makeContextTag(0));
            enc.encodeOctetString(encryptedContent);
        }
        enc.endOf(seqId);
    }


    public void decode(ASN1Decoder dec) throws ASN1Exception {
        int seqId = dec.decodeSequence();

        setContentType(dec.decodeObjectIdentifier());
        contentEncryptionAlgorithm.decode(dec);
        if (dec.nextIsOptional(ASN1Tag.makeContextTag(0))) {
            this.encryptedContent = null;
        } else {
            dec.nextIsImplicit(ASN1Tag.makeContextTag(0));

            this.encryptedContent = dec.decodeOctetString();
        }
        dec.endOf(seqId);
    }
}
