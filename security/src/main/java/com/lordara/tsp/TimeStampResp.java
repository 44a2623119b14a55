package com.lordara.tsp;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.BERDecoder;
import com.lordara.asn1.useful.ASN1Object;

/**
 * Time Stamp Response Format
 * <pre>
 * TimeStampResp::= SEQUENCE {
 * status PKIStatusInfo,
 * timeStampToken     TimeStampToken     OPTIONAL  }
 *</pre>
 */
public class TimeStampResp extends ASN1Object
{
	private PKIStatusInfo status;
	private TimeStampToken timeStampToken;

	/**
	 * 인코딩된 데이터로 부터 TimeStampResp 객체를 생성한다.
	 * @param data
	 * @throws ASN1Exception
	 */
	public TimeStampResp(byte[] data) throws ASN1Exception
	{
		// Uses BERDecoder, so non-DER encodings such as indefinite lengths are accepted here,
		// unlike TimeStampReq.
		BERDecoder dec = new BERDecoder(data);
		decode(dec);
	}

	public TimeStampResp()
	{
		super();
	}

	/**
	 * TimeStampResp 객체를 생성한다.
	 * @param status
	 */
	public TimeStampResp(PKIStatusInfo status)
	{
		this.status = status;
		this.modified=true;
	}

	/**
	 * TimeStampResp 객체를 생성한다.
	 * @param status 상태정보
	 * @param timeStampToken 타임스템프
	 * @see com.lordara.tsp.PKIStatusInfo
	 * @see com.lordara.tsp.TimeStampToken
	 */
	public TimeStampResp(PKIStatusInfo status, TimeStampToken timeStampToken)
	{
		this(status);
		this.timeStampToken = timeStampToken;
		this.modified=true;
	}

	/**
	 * 상태 정보를 설정한다.
	 * @param info
	 * @see com.lordara.tsp.PKIStatusInfo
	 */
	public void setPKIStatusInfo(PKIStatusInfo info)
	{
		status = info;
		this.modified=true;
	}

	/**
	 * timestamp 결과를 설정한다.
	 * @param token
	 * @see com.lordara.tsp.TimeStampToken
	 */
	public void setTimeStampToken(TimeStampToken token)
	{
		timeStampToken = token;
		this.modified=true;
	}

	/**
	 * 상태 정보를 반환한다.
	 * @return PKIStatusInfo
	 * @see com.lordara.tsp.PKIStatusInfo
	 */
	public PKIStatusInfo getPKIStatusInfo()
	{
		return status;
	}

	/**
	 * timestamp 결과를 반환한다.
	 * @return TimeStampToken
	 * @see com.lordara.tsp.TimeStampToken
	 */
	public TimeStampToken getTimeStampToken()
	{
		return timeStampToken;
	}

	/* (non-Javadoc)
	 * @see com.lordara.asn1.useful.ASN1Object#decode(com.lordara.asn1.ASN1Decoder)
	 */
	public void decode(ASN1Decoder dec) throws ASN1Exception
	{
		int seq = dec.decodeSequence();
		status = new PKIStatusInfo();
		status.decode(dec);

		// status 0 = granted, 1 = grantedWithMods, 16 = SEQUENCE
		if(status.getStatus() == 0 || status.getStatus() == 1)
			if(!dec.nextIsOptional(16))
			{
				// A token is read only for granted or grantedWithMods and only when a SEQUENCE
				// follows; otherwise timeStampToken stays null.
				timeStampToken = new TimeStampToken();
				timeStampToken.decode(dec);
			}
		dec.endOf(seq);
	}

	/* (non-Javadoc)
	 * @see com.lordara.asn1.useful.ASN1Object#encode(com.lordara.asn1.ASN1Encoder)
	 */
	public void encode(ASN1Encoder enc) throws ASN1Exception
	{
		int seq = enc.encodeSequence();
		// A status must be set; the no-arg constructor leaves it null.
		status.encode(enc);

		// The token is written whenever it is set, whatever the status says.
		if(timeStampToken != null)
			timeStampToken.encode(enc);

		enc.endOf(seq);
	}

}
