/*
 * Builds and parses a digested-data sequence of version, digest algorithm, inner ContentInfo and
 * digest bytes, in that order. digest() hashes the DER value of the inner content and stores the
 * result for encode, so it must run after setContent and before encode. checkDigest repeats that
 * hash over a supplied object and compares it with the stored bytes. getType returns
 * PKCS7Factory.digestedData.
 */
package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.AlgorithmID;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestedData implements PKCS7Type
{
    private int version = 0;
    private AlgorithmID digestAlgorithm = new AlgorithmID("SHA1");
    private ContentInfo contentInfo = new ContentInfo();
    private byte[] digest;

    public void encode(ASN1Encoder enc) throws ASN1Exception
    {
	int seqId = enc.encodeSequence(true);

	enc.encodeInteger(version);
	digestAlgorithm.encode(enc);
	contentInfo.encode(enc);
	enc.encodeOctetString(digest);

	enc.endOf(seqId);
    }
    
    public void decode(ASN1Decoder dec) throws ASN1Exception
    {
	int seqId = dec.decodeSequence();

	version = dec.decodeIntegerAsInt();
	digestAlgorithm.decode(dec);
	contentInfo.decode(dec);
	digest = dec.decodeOctetString();

	dec.endOf(seqId);
    }

    public PKCS7Type getContent()
    {
	return contentInfo.getContent();
    }

    public ASN1OID getType()
    {
	return PKCS7Factory.digestedData;
    }

    public ASN1OID getContentType()
    {
	return contentInfo.getContentType();
    }
    
    public void setContent(PKCS7Type content)
    {
	contentInfo.setContent(content);
    }

    public void setDigestAlgorithm(AlgorithmID algId)
    {
	this.digestAlgorithm = algId;
    }
    
    public void setDigestAlgorithm(String alg)
    {
	digestAlgorithm.setAlgorithm(alg);
    }

    public void setDigest(byte[] digest)
    {
	this.digest = digest;
    }

    public byte[] getDigest()
    {
	return digest;
    }

    // Skips the tag and any long-form length bytes of the DER encoding
    private int extractValue(byte[] rawContent)
    {
	// Index 2 passes one tag byte and the first length byte. For 0x82 the two following length
	// bytes are also skipped, so 30 82 01 00 gives offset 4. Both 0x80 and short-form lengths
	// leave the offset at 2.
	int idx = 2;
	if ((rawContent[1] & 0xff) != 0x80){
	    if ((rawContent[1] & 0x80) != 0){
		idx += rawContent[1] & 0x7f;
	    }
	}
	return idx;
    }
    
    public void digest() throws PKCS7Exception
    {
	try {
	    DEREncoder enc = new DEREncoder();
	    // Only the inner content is encoded, so the hash covers neither the ContentInfo wrapper
	    // nor this object's own fields.
	    contentInfo.getContent().encode(enc); //only get the data
	    byte[] rawContent = enc.toByteArray();
	    int offset = extractValue(rawContent);
	    MessageDigest md = MessageDigest.getInstance(digestAlgorithm.getAlgName(), "Lordara");
	    md.update(rawContent, offset, (rawContent.length - offset));
	    digest = md.digest();
	}
	catch (NoSuchAlgorithmException e) {
	    throw new PKCS7Exception(e.toString());
	}
	catch (Exception e) {
	    throw new PKCS7Exception(e.toString());
	}
    }
	

    /**
     * Returns true only when the recomputed hash equals the stored digest; any failure, such as an
     * unknown algorithm or provider, surfaces as PKCS7Exception.
     */
    public boolean checkDigest(PKCS7Type pkcs7) throws PKCS7Exception
    {
	byte[] raw = null;
	try {
	    DEREncoder enc = new DEREncoder();
	    pkcs7.encode(enc);
	    byte[] rawContent = enc.toByteArray();
	    int offset = extractValue(rawContent);
	    MessageDigest md = MessageDigest.getInstance(digestAlgorithm.getAlgName(), "Lordara");
	    md.update(rawContent, offset, (rawContent.length - offset));
	    raw = md.digest();
	    return MessageDigest.isEqual(raw, digest);
	}
	catch (NoSuchAlgorithmException e) {
	    throw new PKCS7Exception(e.toString());
	}
	catch (Exception e) {
	    throw new PKCS7Exception(e.toString());
	}
    }
}
