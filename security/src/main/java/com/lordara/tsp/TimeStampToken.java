/*
 * Builds a time-stamp token as a ContentInfo whose content is SignedData. The no-argument
 * constructor fixes the outer content type. The other constructors either wrap a given SignedData
 * or build one around a freshly encoded TSTInfo, and getEncoded returns DER bytes.
 */
package com.lordara.tsp;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.DEREncoder;
import com.lordara.pkcs.pkcs7.ContentInfo;
import com.lordara.pkcs.pkcs7.SignedData;
import com.lordara.pkcs.pkcs7.TSTInfoData;

/**
 * Time Stamp Token Format
 */
public class TimeStampToken extends ContentInfo
{
	public TimeStampToken()
	{
		setContentType(new ASN1OID("1.2.840.113549.1.7.2"));
	}

	public TimeStampToken(SignedData signedData)
	{
		this();
		setContent(signedData);
	}

	public TimeStampToken(ASN1OID tsaPolicy, MessageImprint messageImprint, int serialNumber) throws ASN1Exception
	{
		this();
		SignedData data = new SignedData();
		data.setContentType(new ASN1OID("1.2.840.113549.1.9.16.1.4"));
		TSTInfo info = new TSTInfo(tsaPolicy, messageImprint, serialNumber);
		// The TSTInfo is encoded first and attached as bytes, and the local info object is not
		// kept, so the token carries only the encoding.
		data.setContent(new TSTInfoData(info.getEncoded()));
		this.setContent(data);
	}

	public byte[] getEncoded() throws ASN1Exception
    {
    	DEREncoder out = new DEREncoder();
    	encode(out);
    	return out.toByteArray();
    }

}
