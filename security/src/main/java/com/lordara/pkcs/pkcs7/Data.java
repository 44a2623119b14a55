package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;

import java.io.ByteArrayOutputStream;

/**
  * This class implements the type for the content of PKCS#7 data.
  *
  */
public class Data implements PKCS7Type {
	private byte[] content;

	/**
	 * Encoded in place of a null content, so a null content decodes back as a zero-length array,
	 * not null.
	 */
	final byte [] emptycontent=new byte[0];
    /**
      * Construct a <code>Data</code> object.
      */
    public Data(){
	}
    /**
      * Construct a <code>Data</code> object with the specified byte array.
      *
      * @param content the byte array used to construct <code>Data</code> object.
      */
    public Data(byte [] content)
    {
		this.content=content;
	}
    /**
      * Returns the raw content type for the data object.
      * @return the raw byte array
      */
    public byte [] getRawContent(){
		return content;
	}
    /**
      * Returns the content as a string.
      * @return the content decoded with the default charset.
      */
    public String toString(){
		// Uses the platform default charset. A null content yields "" rather than "null".
		return content == null ? "" : new String(content);
	}
    /**
      * Returns the null value.
      * @return null
      */
    public PKCS7Type getContent() throws PKCS7Exception
    {
		// no implementation
		return null;
	}
    /**
      * Does nothing for the data type.
      * @param content the object to place as the content
    */
    public void setContent(PKCS7Type content){
		//no implementation
	}
    /**
      * Returns the null value.
      * @return null
      */
    public ASN1OID getContentType(){
		// no implementation
		return null;
	}
    /**
      * Returns the OID for data type.
      * @return <code>ASN1OID</code> object.
      */
    public ASN1OID getType(){
		return PKCS7Factory.data;
	}
    /**
      * Sets a raw byte value to the data.
      * @param content a byte array for the raw data.
      */
    public void setContent(byte [] content)
    {
		this.content=content;
	}
	/**
 	 * Encodes data into given ASN.1 encoder. Null value is possible. If the content
 	 * is null, the data is encoded with empty content.
 	 *
 	 * @param enc an ASN.1 encoder.
 	 * @exception ASN1Exception  read fail
 	 */
	public void encode(ASN1Encoder enc) throws ASN1Exception {
		if (content == null) {
			enc.encodeOctetString(emptycontent);
			return;
		}
		enc.encodeOctetString(content);
	}
	/**
 	 * Decodes data from a given ASN.1 decoder.
 	 *
 	 * @param dec an ASN.1 decoder.
 	 * @exception ASN1Exception  read fail
 	 */
    public void decode(ASN1Decoder dec) throws ASN1Exception {
		// Bit 0x20 of the tag marks a constructed encoding. A tag of 0x24 takes this branch; a
		// primitive 0x04 goes straight to decodeOctetString.
		if ((dec.peekNextTag() & 0x20) != 0) {
			// constructed OCTET STRING: read it as a sequence of fragments and concatenate them
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Lets the constructed OCTET STRING be opened with decodeSequence, where each element
			// is one primitive fragment.
			dec.nextIsImplicit(4);
			int seqId = dec.decodeSequence();			
			while (!dec.endOf(seqId)) {
				byte[] fragment = dec.decodeOctetString();
				try {
					// ByteArrayOutputStream.write(byte[]) declares IOException through
					// OutputStream, but the in-memory stream does not throw it.
					baos.write(fragment);
				} catch (Exception ignore) {
				}	
			}
			// Zero fragments give an empty array.
			content = baos.toByteArray();
		} else {
			content = dec.decodeOctetString();
		}
	}
}
