/*
 * Holds a content-type identifier and optional PKCS7Type content, encoding both as an ASN.1
 * sequence with the content under an explicit [0] tag; decode asks PKCS7Factory for the content
 * object named by the decoded identifier.
 */
package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.ASN1Tag;

public class ContentInfo
{
    private ASN1OID contentType = new ASN1OID();
    /**
     * No-op placeholder whose getType returns null, so encode writes only the identifier until
     * setContent supplies real content.
     */
    private PKCS7Type content    = new PKCS7Type() {
	public void encode(ASN1Encoder enc) throws ASN1Exception {}
	public void decode(ASN1Decoder dec) throws ASN1Exception {}
	public void setContent(PKCS7Type content) {}
	public ASN1OID getType() {return null;}
	public ASN1OID getContentType() {return null;}
	public PKCS7Type getContent() throws PKCS7Exception {return null;}
    };

    public void setContent(PKCS7Type content)
    {
	this.content = content;
	if (content != null)
	    contentType  = content.getType();
    }

    public PKCS7Type getContent() {return content;}
    public void setContentType(ASN1OID contentType) { this.contentType = contentType; }
    public ASN1OID getContentType() { return contentType; }
    
    public void encode(ASN1Encoder enc) throws ASN1Exception
    {
	int seqId = enc.encodeSequence(true);
	// A typed content's own identifier takes precedence over one set through setContentType.
	if (content == null || content.getType() == null){
	    enc.encodeObjectIdentifier(contentType);
	}
	else{
	    enc.encodeObjectIdentifier(content.getType());
	}
	if (content != null && content.getType() != null)
	{
	    int expId = enc.encodeExplicit(ASN1Tag.makeExplicitTag(0), true);
	    content.encode(enc);
	    enc.endOf(expId);
	}
	enc.endOf(seqId);
    }
    
    public void decode(ASN1Decoder dec) throws ASN1Exception
    {
	int seqId = dec.decodeSequence();
	contentType = dec.decodeObjectIdentifier();
	// A true result here clears content; otherwise the [0] wrapper is opened and its body is
	// decoded into the object the factory creates for the identifier just read.
	if (dec.nextIsOptional(ASN1Tag.makeExplicitTag(0)))
	{
	    content = null;
	}
	else
	{
	    int expId = dec.decodeExplicit(ASN1Tag.makeExplicitTag(0));
	    content = PKCS7Factory.getInstance(contentType);
	    content.decode(dec);
	    dec.endOf(expId);
	}
	
	dec.endOf(seqId);
    }
}
