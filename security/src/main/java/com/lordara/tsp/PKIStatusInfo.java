package com.lordara.tsp;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.useful.ASN1Object;

/**
 * PKI Status Info Format (statusString, failInfo 는 읽지 않는다)
 * <pre>
 * PKIStatusInfo ::= SEQUENCE {
 * status        PKIStatus,
 * statusString  PKIFreeText     OPTIONAL,
 * failInfo      PKIFailureInfo  OPTIONAL }
 *</pre>
 */
public class PKIStatusInfo extends ASN1Object
{
	/**
	 * 상태 값 (0 = granted)
	 */
	private int status;

	public PKIStatusInfo()
	{
		super();
	}

	/**
	 * 상태 값으로 PKIStatusInfo 객체를 생성한다.
	 * @param status 0 : granted, 1 : grantedWithMods, 2 : rejection, 3 : waiting ...
	 */
	public PKIStatusInfo(int status)
	{
		// Any int is accepted; no range check against the PKIStatus values is made.
		this.status = status;
		this.modified=true;
	}

	/**
	 * 상태 값을 반환한다.
	 * @return 0, 1 이면 TimeStampToken 이 따른다.
	 */
	public int getStatus()
	{
		return status;
	}

	/* (non-Javadoc)
	 * @see com.lordara.asn1.useful.ASN1Object#decode(ASN1Decoder)
	 */
	public void decode(ASN1Decoder dec) throws ASN1Exception
	{
		int seq = dec.decodeSequence();
		// Only the status is kept, so statusString and failInfo are lost when a decoded object is
		// encoded again.
		status = dec.decodeIntegerAsInt();
		// statusString, failInfo 는 건너뛴다
		while(!dec.endOf(seq))
			dec.decodeAnyAsByteArray();
	}

	/* (non-Javadoc)
	 * @see com.lordara.asn1.useful.ASN1Object#encode(ASN1Encoder)
	 */
	public void encode(ASN1Encoder enc) throws ASN1Exception
	{
		int seq = enc.encodeSequence();
			// Writes only status, so an encoded response never carries statusString or failInfo.
			enc.encodeInteger(status);
		enc.endOf(seq);
	}
}
