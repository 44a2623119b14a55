package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.ASN1OID;

/**
 * TSTInfoData is a subclass of Data for convenience
 * in comparing the content type of content retreived from an EnvelopedData
 * or other object and to easily identify the type of content that is being
 * handled in the streams.
 * TSTInfoData represents PKCS7 TSTInfo type content.
 * 
 * @see Data
 * @see PKCS7Factory
 */
public class TSTInfoData extends Data {

    /**
     * Creates an empty TSTInfoData.
     */
    public TSTInfoData() {
	super();
    }

    /**
     * Creates a TSTInfo Data object with the given content.
     * @param content the bytes to set this Data's content to.
     */
    public TSTInfoData(byte[] content) {
	super(content);
    }

    /** 
     * Always returns the PKCS7Factory.tstInfoData constant.
     * @see PKCS7Factory
     */
    @Override
    public ASN1OID getType() { 
	// Callers tell TSTInfo content apart from plain Data by this override; without it, the type
	// inherited from Data would be reported instead.
	return PKCS7Factory.tstInfoData; 
    }
}
