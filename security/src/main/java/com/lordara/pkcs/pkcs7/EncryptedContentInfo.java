package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.ASN1Tag;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.BEREncoder;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.cryptox.Cipher;
import com.lordara.cryptox.spec.IvParameterSpec;
import com.lordara.pki.util.Hex;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;

import javax.crypto.SecretKey;

/**
  * This class implements the type for a PKCS#7 EncryptedContentInfo field.
  */

public class EncryptedContentInfo implements ASN1Type {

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
    private ASN1OID contentType ;

	/**
	 * Replaced by a clone when encrypt lets the cipher draw its own IV. The object passed to
	 * setContentEncryptionAlgorithm is then left unchanged, and getContentEncryptionAlgorithm
	 * returns the clone.
	 */
	private AlgorithmID contentEncryptionAlgorithm ;

    private byte [] encryptedContent;

    /**
      * Construct an <code>EncryptedContentInfo</code> object.
      */
    public EncryptedContentInfo(){
		// Fields start empty: a fresh OID, a default-constructed AlgorithmID, and no ciphertext
		// until encrypt or decode runs.
		contentType=new ASN1OID();
		contentEncryptionAlgorithm=new AlgorithmID();
		encryptedContent=null;
	}
	/**
	 * Encrypt the content with given key and cipher algorithm
	 *
	 * @param key secret key used for encryption.
	 * @param data plain content to be encrypted.
	 * @exception PKCS7Exception
	 */
    public void encrypt(SecretKey key, byte [] data) throws PKCS7Exception {
		// data must be non-null; the whole array is encrypted.
		encrypt(key, data, 0, data.length);
	}

	/**
	 * Encrypt the content with given key, cipher algorithm and ivParameterSpec.
	 *
	 * @param key secret key used for encryption.
     * @param ivParameterSpec the IvParameterSpec object used for encryption.
	 * @param data plain content to be encrypted.
	 * @exception PKCS7Exception
	 */
	public void encrypt(SecretKey key, IvParameterSpec ivParameterSpec, byte [] data) throws PKCS7Exception {
		// The explicit IV is not written into the algorithm parameter, so whoever decrypts must
		// supply the same IV.
		Cipher cip=null;
		try {
			cip=com.lordara.cryptox.Cipher.getInstance(contentEncryptionAlgorithm.getAlgName(), "Lordara");
			// Mode 1 is encryption, matching the JCE ENCRYPT_MODE value. Mode 2 in the decrypt
			// methods is decryption.
			cip.init(1, key, ivParameterSpec);
			encrypt(cip, data, 0, data.length);
		} catch (Exception ex) {
			throw new PKCS7Exception(ex.toString());
		}
	}
	/**
	 * Encrypt the content with given key, cipher algorithm, offset and length.
	 *
	 * @param key secret key used for encryption.
	 * @param data plain content to be encrypted.
     * @param offset offset of plain content to be encrypted.
     * @param len length of plain content to be encrypted.
	 * @exception PKCS7Exception
	 */
	public void encrypt(SecretKey key, byte [] data, int offset, int len) throws PKCS7Exception {
		Cipher cip=null;
		try {
			// A stored parameter holds an encoded IV, such as one written by setIV, and fixes the
			// IV again. Without a parameter the cipher draws its own IV.
			if (contentEncryptionAlgorithm.hasParameter()) {
				AlgorithmParameters ap = AlgorithmParameters.getInstance(contentEncryptionAlgorithm.getAlgName(), "Lordara");
				ap.init(contentEncryptionAlgorithm.getParameter());
				cip=com.lordara.cryptox.Cipher.getInstance(contentEncryptionAlgorithm.getAlgName(), "Lordara");
				cip.init(1, key, ap);
			} else {
				cip=com.lordara.cryptox.Cipher.getInstance(contentEncryptionAlgorithm.getAlgName(), "Lordara");
				cip.init(1, key);
				// Cloned before setIV writes the parameter, so the caller's AlgorithmID is not
				// mutated.
				contentEncryptionAlgorithm = (AlgorithmID) contentEncryptionAlgorithm.clone();
				setIV(contentEncryptionAlgorithm, cip);
			}
			encrypt(cip, data, offset, len);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new PKCS7Exception(ex.toString());
		}
	}

	/** Writes the IV the cipher drew into the parameter, where decrypt and the opener read it. */
	static void setIV(AlgorithmID alg, Cipher cip) throws ASN1Exception {
		// A cipher that reports no IV leaves the parameter unset, and decrypt(key) then
		// initialises without parameters.
		if (cip.getIV() != null) {
			DEREncoder iv = new DEREncoder();
			// The parameter is the DER OCTET STRING of the IV. A 16-byte IV becomes 04 10 followed
			// by the 16 bytes, 18 bytes in all.
			iv.encodeOctetString(cip.getIV());
			alg.setParameter(iv.toByteArray());
		}
	}
    /**
	 * Encrypt the content with given cipher object.
	 *
	 * @param cip a cipher object for encryption
	 * @param data plain content to be encrypted.
	 * @exception PKCS7Exception
	 */
    public void encrypt(Cipher cip, byte [] data) throws PKCS7Exception {
		encrypt(cip, data, 0, data.length);
	}


    /**
	 * Encrypt the content with given cipher object, offset and length.
	 *
	 * @param cip a cipher object for encryption
	 * @param data plain content to be encrypted.
     * @param offset offset of plain content to be encrypted.
     * @param len length of plain content to be encrypted.
	 * @exception PKCS7Exception
	 */

    public void encrypt(Cipher cip, byte [] data, int offset, int len) throws PKCS7Exception {
		try{

			// On failure doFinal throws before the assignment, so any earlier encryptedContent is
			// kept.
			encryptedContent=cip.doFinal(data, offset, len);

			if(debug == true){
				System.out.println("[EncryptedContentInfo] encrypt plain data :"+ new String(data));
				System.out.println("[EncryptedContentInfo] encrypt enc data :"+ Hex.dumpHex(encryptedContent));
			}
		}catch(Exception ex){
			throw new PKCS7Exception(ex.toString());
		}
	}
	 /**
	 * Decrypt the content with given key and cipher algorithm
	 *
	 * @param key secret key used for decryption.
     * @param ivParameterSpec the IvParameterSpec object used for decryption.
	 * @exception PKCS7Exception
	 */
    public byte [] decrypt(SecretKey key,IvParameterSpec ivParameterSpec) throws PKCS7Exception{
		Cipher cipher=null;

		try{
			cipher=com.lordara.cryptox.Cipher.getInstance(contentEncryptionAlgorithm.getAlgName(), "Lordara");
            cipher.init(2, key, ivParameterSpec);
			return decrypt(cipher);
		} catch(Exception ex){
			throw new PKCS7Exception(ex.toString());
		}
	}

    /**
	 * Decrypt the content with given key and cipher algorithm
	 *
	 * @param key secret key used for decryption.
	 * @exception PKCS7Exception
	 */
	public byte [] decrypt(SecretKey key) throws PKCS7Exception {
		Cipher cipher=null;

		try {
			if (contentEncryptionAlgorithm.hasParameter()) {
				if(debug == true){
					System.out.println("[EncryptedContentInfo] decrypt contentEncryptionAlgorithm.hasParameter() : Yes");
					System.out.println("[EncryptedContentInfo] decrypt AlgorithID.getAlgName = "+contentEncryptionAlgorithm.getAlgName());
					System.out.println("[EncryptedContentInfo] decrypt AlgorithID.getParameter = "+ Hex.dumpHex(contentEncryptionAlgorithm.getParameter()));
				}

				// AlgorithmParameters.init(byte[]) reads the encoded form that setIV wrote.
				AlgorithmParameters ap = AlgorithmParameters.getInstance(contentEncryptionAlgorithm.getAlgName(), "Lordara");
				ap.init(contentEncryptionAlgorithm.getParameter());

				cipher=com.lordara.cryptox.Cipher.getInstance(contentEncryptionAlgorithm.getAlgName(), "Lordara");

				cipher.init(2, key, ap);
			} else {
				cipher=com.lordara.cryptox.Cipher.getInstance(contentEncryptionAlgorithm.getAlgName(), "Lordara");
				cipher.init(2, key);
			}
			return decrypt(cipher);
		} catch(Exception ex){
			ex.printStackTrace();
			throw new PKCS7Exception(ex.toString());
		}
	}

	public byte [] decrypt(Cipher cipher) throws PKCS7Exception {
		try {

			// encryptedContent must first be set by encrypt, decode or setEncryptedContent.
			byte [] plainContent=cipher.doFinal(encryptedContent);

			if(debug == true){
				System.out.println("[EncryptedContentInfo] decrypt EncryptedContent :  " + Hex.dumpHex(encryptedContent));
				System.out.println("[EncryptedContentInfo] decrypt plainContent :  " + Hex.dumpHex(plainContent));
				System.out.println("[EncryptedContentInfo] decrypt EncryptedContentLength : " + encryptedContent.length);
				System.out.println("[EncryptedContentInfo] decrypt PlainContentLength : " + plainContent.length);
				System.out.println("[EncryptedContentInfo] decrypt ContentType : " + contentType);
				System.out.println("[EncryptedContentInfo] decrypt Cipher IV : " + Hex.dumpHex(cipher.getIV()));
			}

			// The returned bytes depend on contentType: data comes back re-wrapped as an OCTET
			// STRING element, signedData comes back raw, and anything else gets a SEQUENCE header.
			if(  contentType.equals(PKCS7Factory.data) )
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				BEREncoder benc = new BEREncoder(baos);				
				
				Data data = new Data(plainContent);		
				// Gives callers a complete OCTET STRING element that they can decode again as
				// Data.
				data.encode(benc);
				benc.finish();				
				return baos.toByteArray();
			}
			else if( contentType.equals(PKCS7Factory.signedData) )
			{
				return plainContent;
			}else{
                        /*
                         * Decrypt된 plainContent byte array data를 parsing하기 위해
                         * tag(48) ,length(128), eoc(0,0)를 추가해 줌.
                         */
                        // wrap the content in an indefinite-length SEQUENCE (30 80 ... 00 00)
                        byte[] ret = new byte[ 4 + plainContent.length ];
                        // The result is four bytes longer than the plaintext. Three plaintext
                        // bytes give 7: 30 80 p1 p2 p3 00 00.
                        ret[0] = 0x30;
                        ret[1] = (byte)0x80;                        
                        System.arraycopy(plainContent, 0, ret, 2, plainContent.length);
                        ret[ ret.length -2] = 0x00;
                        ret[ ret.length -1] = 0x00;                        
                        return ret;
            }

		} catch(Exception ex){
			ex.printStackTrace();
			throw new PKCS7Exception(ex.toString());
		}
	}
    /**
      * Sets encryption algorithm.
      * @param aid the algorithm ID to use in PKCS#7
      */
    public void setContentEncryptionAlgorithm(AlgorithmID aid){
		contentEncryptionAlgorithm = aid;
	}
    /**
      * Returns encryption algorithm.
      * @return aid the algorithm ID used in PKCS#7
      */

    public AlgorithmID getContentEncryptionAlgorithm(){
		return contentEncryptionAlgorithm;
	}
    /**
      * Sets content type of PKCS#7.
      * @param oid the ASN1OID of PKCS#7
      */
    public void setContentType(ASN1OID oid) {
      contentType = oid;
    }
    /**
      * Returns content type of PKCS#7.
      * @return the ASN1OID of the content type
      */
    public ASN1OID getContentType(){
		return contentType;
	}
    /**
      * Returns the encrypted content.
      * @return a byte array for the encrypted content.
      */
	public byte [] getEncryptedContent(){
		return encryptedContent;
	}
    /**
      * Sets the encrypted content.
      * @param encryptedContent a byte array for the encrypted content.
      */
    public void setEncryptedContent(byte [] encryptedContent){
		this.encryptedContent=encryptedContent;
	}
	/**
 	 * encodes with given ASN.1 encoder
 	 *
 	 * @param enc a ASN.1 encoder.
 	 * @exception ASN1Exception
 	 */
	public void encode(ASN1Encoder enc) throws ASN1Exception {
		int seqId = enc.encodeSequence(true);
		enc.encodeObjectIdentifier(getContentType());
		contentEncryptionAlgorithm.encode(enc);
		// A null encryptedContent omits the [0] field entirely.
		if (encryptedContent != null) {
			int exp = enc.encodeExplicit(ASN1Tag.makeContextTag(0));
			enc.encodeOctetString(encryptedContent);
			enc.endOf(exp);
		}
		enc.endOf(seqId);
	}
	/**
 	 * decodes with given ASN.1 decoder
 	 *
 	 * @param dec a ASN.1 decoder.
 	 * @exception ASN1Exception
 	 */
	public void decode(ASN1Decoder dec) throws ASN1Exception {
		int seqId = dec.decodeSequence();
		setContentType(dec.decodeObjectIdentifier());
		contentEncryptionAlgorithm.decode(dec);

		// nextIsOptional true means the [0] field is absent, and encryptedContent becomes null.
		if (dec.nextIsOptional(ASN1Tag.makeContextTag(0))) {
			encryptedContent = null;
		} else {
			dec.nextIsImplicit(ASN1Tag.makeContextTag(0));
			encryptedContent = dec.decodeOctetString();
		}
		dec.endOf(seqId);
	}
	
	/**
 	 * decodes with given ASN.1 decoder
 	 *
 	 * @param dec a ASN.1 decoder.
 	 * @exception ASN1Exception
 	 */	
	public void decode_Expl(ASN1Decoder dec) throws ASN1Exception {
		// Accepts the [0] field in both forms: explicit around an OCTET STRING, or implicit.
		int seqId = dec.decodeSequence();
		setContentType(dec.decodeObjectIdentifier());
		contentEncryptionAlgorithm.decode(dec);
		
		if (dec.nextIsOptional(ASN1Tag.makeContextTag(0))) {
			encryptedContent = null;
		} else {
			/*
			 * The first byte is the 'tag' in a byte
			 * The first 2 bits are class, here 10 (context-specific tag)
			 * The third bit is the content type, 0 - primitive, 1 - constructed
			 * The following 5 bits are tag (as integer). Ex. Here 00000
			 */
			int nextTag = dec.peekNextTag();
			boolean isConstructedTag = false;
			
			// A tag of 0xA0 gives 0xA0 & 0x20 = 0x20 and selects the explicit branch; 0x80 gives 0
			// and selects the implicit one.
			if((nextTag & 0x20) == 0x20)
				isConstructedTag = true;
			
			if(debug) {
				System.out.println("[EncryptedContentInfo] decode_Expl next.tag.value  : " + nextTag);
				System.out.println("[EncryptedContentInfo] decode_Expl next.tag.bitstr : " + 
						String.format("%08d", Integer.valueOf(Integer.toBinaryString(nextTag))));
			}
			
			if(isConstructedTag) {
				int exp = dec.decodeExplicit(ASN1Tag.makeContextTag(0));
				encryptedContent = dec.decodeOctetString();
				dec.endOf(exp);
			} else {
				dec.nextIsImplicit(ASN1Tag.makeContextTag(0));
				encryptedContent = dec.decodeOctetString();
			}
		}
		dec.endOf(seqId);
	}	
}
