package com.lordara.tsp;

import java.security.MessageDigest;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.useful.ASN1Object;
import com.lordara.asn1.useful.AlgorithmID;

/**
 * Message Imprint Format
 * <pre>
 * MessageImprint ::= SEQUENCE {
 * hashAlgorithm   AlgorithmIdentifier,
 * hashedMessage   OCTET STRING }
 *</pre>
 */
public class MessageImprint extends ASN1Object
{
	/**
	 * Starts empty so that decode can fill it in place.
	 */
	private AlgorithmID hashAlgorithm = new AlgorithmID();

	private byte[] hashedMessage;

	public MessageImprint()
	{
		super();
	}

	/**
	 * 해쉬 알고리즘 명과 메시지로 MessageImprint 객체를 생성한다.
	 * @param hashAlg 해쉬 알고리즘 (SHA1, SHA224, SHA256, SHA384, SHA512)
	 * @param msg 원본메시지 또는 해쉬값
	 * @param isHashed true : 해쉬된 데이터 , false : 원본데이터
	 * @throws Exception
	 */
	public MessageImprint(String hashAlg, byte[] msg, boolean isHashed) throws Exception
	{
		hashAlgorithm = new AlgorithmID(hashAlg);
		// A given hash is kept as passed, and its length is not checked against the algorithm.
		if(isHashed)
			hashedMessage = msg;
		else
			hashedMessage = MessageDigest.getInstance(hashAlg, "Lordara").digest(msg);
		this.modified=true;
	}

	/* (non-Javadoc)
	 * @see com.lordara.asn1.useful.ASN1Object#decode(ASN1Decoder)
	 */
	public void decode(ASN1Decoder dec) throws ASN1Exception
	{
		// Fields are read in the order of the SEQUENCE; any element left over makes endOf the
		// point of failure.
		int seq = dec.decodeSequence();
		hashAlgorithm.decode(dec);
		hashedMessage = dec.decodeOctetString();
		dec.endOf(seq);
	}

	/* (non-Javadoc)
	 * @see com.lordara.asn1.useful.ASN1Object#encode(ASN1Encoder)
	 */
	public void encode(ASN1Encoder enc) throws ASN1Exception
	{
		int seq = enc.encodeSequence();
			hashAlgorithm.encode(enc);
			enc.encodeOctetString(hashedMessage);
		enc.endOf(seq);
	}
}
