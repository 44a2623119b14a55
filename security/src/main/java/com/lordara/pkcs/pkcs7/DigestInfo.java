/*
 * Encodes and decodes a sequence of a digest algorithm identifier followed by the digest bytes,
 * read and written in that same order.
 */
package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.useful.AlgorithmID;

public class DigestInfo implements ASN1Type
{
    /**
     * Defaults to SHA1; digest stays null until setDigest or decode fills it.
     */
    private AlgorithmID digestAlgorithm = new AlgorithmID("SHA1");
    private byte[] digest;

    public void encode(ASN1Encoder enc) throws ASN1Exception
    {
	int seqId = enc.encodeSequence();

	digestAlgorithm.encode(enc);
	enc.encodeOctetString(digest);

	enc.endOf(seqId);
    }

    public void decode(ASN1Decoder dec) throws ASN1Exception
    {
	int seqId = dec.decodeSequence();

	digestAlgorithm.decode(dec);
	digest = dec.decodeOctetString();

	dec.endOf(seqId);
    }


    public void setDigestAlgorithm(AlgorithmID algId)
    {
	this.digestAlgorithm = algId;
    }
    
    /**
     * Changes the current AlgorithmID in place, so an object passed earlier to the other setter is
     * altered too.
     */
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
}
