package com.lordara.tsp;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.ASN1Tag;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.useful.ASN1Object;
import com.lordara.asn1.useful.Extension;

/**
 * Time Stamp Request Format
 * <pre>
 * TimeStampReq::= SEQUENCE {
 * version     INTEGER { v1(1) },
 * messageImprint   MessageImprint,
 * reqPolicy   TSAPolicyId     OPTIONAL,
 * nonce   INTEGER             OPTIONAL,
 * certReq BOOLEAN             DEFAULT  FALSE,
 * extensions  [0] IMPLICIT Extensions OPTIONAL
 *}
 *</pre>
 */
public class TimeStampReq extends ASN1Object
{
	/**
	 * These names go both into the AlgorithmID and to MessageDigest, so they must be valid for
	 * both.
	 */
	public static final String HASH_ALG_SHA1 = "SHA1";
	public static final String HASH_ALG_SHA224 = "SHA224";
	public static final String HASH_ALG_SHA256 = "SHA256";
	public static final String HASH_ALG_SHA384 = "SHA384";
	public static final String HASH_ALG_SHA512 = "SHA512";

	private int version = 1;

	/**
	 * com.lordara.tsp.MessageImprint
	 */
	private MessageImprint messageImprint = new MessageImprint();

	/**
	 * TSA 정책 OID
	 */
	private ASN1OID reqPolicy = null;

	/**
	 * nonce -1 (default)
	 */
	private long nonce = -1;;

	/**
	 * 인증서 요청 여부
	 */
	private boolean certReq = false;

	/**
	 * 확장 정보
	 */
	private Extension extensions = null;

	/**
	 * 인코딩된 데이터로 부터 TimeStampReq 객체를 생성한다.
	 * @param data
	 * @throws ASN1Exception
	 */
	public TimeStampReq(byte[] data) throws ASN1Exception
	{
		DERDecoder dec = new DERDecoder(data);
		// Expects DER input; the bytes are decoded at once, and malformed data throws
		// ASN1Exception.
		decode(dec);
	}

	/**
	 * 해쉬 알고리즘 명과 해쉬알고리즘을 적용할 원본 데이터로 TimeStampReq 객체를 생성한다.
	 * @param hashAlg 해쉬 알고리즘
	 * @param msg 원본메시지 또는 해쉬값
	 * @throws Exception
	 */
	public TimeStampReq(String hashAlg, byte[] msg) throws Exception
	{
		// Passing false means msg is the original data and is hashed here.
		this(hashAlg, msg, false);
		this.modified=true;
	}

	/**
	 * 해쉬 알고리즘 명과 해쉬알고리즘 적용 유무, 해쉬알고리즘을 적용할 원본 데이터로 TimeStampReq 객체를 생성한다.
	 * @param hashAlg 해쉬 알고리즘 (미적용시 null)
	 * @param msg 원본메시지 또는 해쉬값
	 * @param isHashed true : 해쉬된 데이터 , false : 원본데이터
	 * @throws Exception
	 */
	public TimeStampReq(String hashAlg, byte[] msg, boolean isHashed) throws Exception
	{
		this.messageImprint = new MessageImprint(hashAlg, msg, isHashed);
	}

	/**
	 * 인증서 첨부 요청여부 값을 설정한다.
	 * @param b
	 */
	public void setCertReq(boolean b)
	{
		certReq = b;
		this.modified=true;
	}

	/**
	 * 인증서 첨부 요청여부를 반환한다.
	 * @return boolean
	 */
	public boolean getCertReq()
	{
		return certReq;
	}

	/**
	 * nonce 값을 설정한다.
	 * @param value Random 값
	 */
	public void setNonce(long value)
	{
		// -1 means "no nonce", so setting -1 removes the nonce from the encoding.
		nonce = value;
		this.modified=true;
	}

	/**
	 * nonce 값을 반환한다.
	 * @return Random 값
	 */
	public long getNonce()
	{
		return nonce;
	}

	/**
	 * com.lordara.tsp.MessageImprint 객체를 반환한다.
	 * @return MessageImprint
	 * @see com.lordara.tsp.MessageImprint
	 */
	public MessageImprint getMessageImprint()
	{
		return messageImprint;
	}

	/**
	 * com.lordara.tsp.MessageImprint 객체를 설정한다.
	 * @param messageImprint
	 * @see com.lordara.tsp.MessageImprint
	 */
	public void setMessageImprint(MessageImprint messageImprint)
	{
		this.messageImprint = messageImprint;
		this.modified=true;
	}

	/* (non-Javadoc)
	 * @see com.lordara.asn1.useful.ASN1Object#decode(ASN1Decoder)
	 */
	public void decode(ASN1Decoder dec) throws ASN1Exception
	{
		int seq = dec.decodeSequence();
		// The version is read but not checked against v1.
		this.version = dec.decodeIntegerAsInt();
		this.messageImprint.decode(dec);

		// 6 = OBJECT IDENTIFIER
		if(!dec.nextIsOptional(6))
			reqPolicy = dec.decodeObjectIdentifier();

		// 2 = INTEGER
		if(!dec.nextIsOptional(2))
			nonce = dec.decodeIntegerAsLong();

		// 1 = BOOLEAN; when absent, certReq keeps false, which matches DEFAULT FALSE.
		if(!dec.nextIsOptional(1))	certReq = dec.decodeBoolean();

		if(!dec.nextIsOptional(ASN1Tag.makeContextTag(0)))
		{
			// [0] IMPLICIT replaces the Extensions tag, so the decoder must be told before
			// Extension decodes.
			dec.nextIsImplicit(ASN1Tag.makeContextTag(0));
			extensions = new Extension();
			extensions.decode(dec);
		}
		dec.endOf(seq);
	}

	/* (non-Javadoc)
	 * @see com.lordara.asn1.useful.ASN1Object#encode(ASN1Encoder)
	 */
	public void encode(ASN1Encoder enc) throws ASN1Exception
	{
		int seq = enc.encodeSequence();
			enc.encodeInteger(version);
			this.messageImprint.encode(enc);
			// Optional fields are written in the order of the SEQUENCE and only when set; decode
			// expects the same order.
			if(reqPolicy != null)	enc.encodeObjectIdentifier(reqPolicy);
			// -1 marks "absent", so a nonce of -1 can never be sent.
			if(nonce != -1)	enc.encodeInteger(nonce);
			// DER leaves out a value equal to its DEFAULT, so only true is written.
			if(certReq)	enc.encodeBoolean(certReq);
			if(extensions != null)
			{
				enc.nextIsImplicit(ASN1Tag.makeContextTag(0));
				extensions.encode(enc);
			}
		enc.endOf(seq);
	}
}
