package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;

import java.io.ByteArrayOutputStream;

public class Data implements PKCS7Type
{
    private byte[] content;
    final byte[] emptycontent = {};

    public Data() {}

    public Data(byte[] content)
    {
	this.content = content;
    }

    public byte[] getRawContent() {return content;}

    public String toString() { return new String(content);}

    public PKCS7Type getContent() throws PKCS7Exception { return null;}
    public void setContent(PKCS7Type content)  {}
    public ASN1OID getContentType() { return null; }

    public ASN1OID getType()
    {
	return PKCS7Factory.data;
    }

    public void setContent(byte[] content)
    {
	this.content = content;
    }
    
    public void encode(ASN1Encoder enc) throws ASN1Exception
    {
	if (content == null){
	    enc.encodeOctetString(emptycontent);
	}
	else{
	    enc.encodeOctetString(content);
	}
    }

    public void decode(ASN1Decoder dec) throws ASN1Exception
    {
	// Constructed encoding: the octet string arrives in fragments
	if ((dec.peekNextTag() & 0x20) != 0)
	{
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();

	    dec.nextIsImplicit(4);
	    int seqId = dec.decodeSequence();
	    while(!dec.endOf(seqId))
	    {
		byte[] fragment = dec.decodeOctetString();

		try
		{ baos.write(fragment); }
		catch (Exception ex)
		{}
	    }
	    
	    content = baos.toByteArray();
	}
	else
	{
	    content = dec.decodeOctetString();
	}
    }
}
