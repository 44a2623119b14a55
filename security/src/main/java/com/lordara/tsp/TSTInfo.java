package com.lordara.tsp;

import java.util.Date;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.ASN1Object;
import com.lordara.asn1.useful.Time;

/**
 * Time Stamp Token Info Format (accuracy 이후의 OPTIONAL 항목은 쓰지 않고, 읽을 때 건너뛴다)
 * <pre>
 * TSTInfo ::= SEQUENCE {
 * version        INTEGER { v1(1) },
 * policy         TSAPolicyId,
 * messageImprint MessageImprint,
 * serialNumber   INTEGER,
 * genTime        GeneralizedTime,
 * accuracy       Accuracy            OPTIONAL,
 * ordering       BOOLEAN             DEFAULT FALSE,
 * nonce          INTEGER             OPTIONAL,
 * tsa            [0] GeneralName     OPTIONAL,
 * extensions     [1] IMPLICIT Extensions OPTIONAL }
 *</pre>
 */
public class TSTInfo extends ASN1Object
{
	/**
	 * Defaults to v1 for objects built here; decode overwrites it with whatever the input says.
	 */
	private int version = 1;

	private ASN1OID policy;

	/**
	 * Starts empty for decode; the constructor replaces it with the caller's object itself, not a
	 * copy.
	 */
	private MessageImprint messageImprint = new MessageImprint();

	private int serialNumber;

	/**
	 * 생성 시각
	 */
	private Date genTime;

	/**
	 * TSA 정책, MessageImprint, 일련번호로 현재 시각의 TSTInfo 객체를 생성한다.
	 * @param tsaPolicy TSA 정책 OID
	 * @param messageImprint 요청의 MessageImprint
	 * @param serialNumber 일련번호
	 */
	public TSTInfo(ASN1OID tsaPolicy, MessageImprint messageImprint, int serialNumber)
	{
		this.policy = tsaPolicy;
		this.messageImprint = messageImprint;
		this.serialNumber = serialNumber;
		// genTime is fixed when the object is built, not when it is encoded, so every encoding
		// carries the same time.
		this.genTime = new Date();
		this.modified=true;
	}

	/* (non-Javadoc)
	 * @see com.lordara.asn1.useful.ASN1Object#decode(ASN1Decoder)
	 */
	public void decode(ASN1Decoder dec) throws ASN1Exception
	{
		int seq = dec.decodeSequence();
		version = dec.decodeIntegerAsInt();
		policy = dec.decodeObjectIdentifier();
		messageImprint.decode(dec);
		serialNumber = dec.decodeIntegerAsInt();
		// Time accepts the encoded time form so that genTime can be read into a Date.
		Time time = new Time();
		time.decode(dec);
		genTime = time.getTime();
		// accuracy, ordering, nonce, tsa, extensions 는 건너뛴다
		while(!dec.endOf(seq))
			dec.decodeAnyAsByteArray();
	}

	/* (non-Javadoc)
	 * @see com.lordara.asn1.useful.ASN1Object#encode(ASN1Encoder)
	 */
	public void encode(ASN1Encoder enc) throws ASN1Exception
	{
		int seq = enc.encodeSequence();
			enc.encodeInteger(version);
			enc.encodeObjectIdentifier(policy);
			messageImprint.encode(enc);
			enc.encodeInteger(serialNumber);
			// genTime must be a GeneralizedTime, so it is DER-encoded on its own and inserted as
			// raw bytes.
			DEREncoder time = new DEREncoder();
			time.encodeGeneralizedTime(genTime);
			enc.encodeAny(time.toByteArray());
		enc.endOf(seq);
	}
}
