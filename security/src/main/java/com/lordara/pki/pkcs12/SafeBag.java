package com.lordara.pki.pkcs12;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.ASN1Tag;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.useful.Attributes;

/**
 * A bag of a SafeContents. The value is encoded and decoded by BagFactory.
 * <pre>
 * SafeBag ::= SEQUENCE {
 *     bagId          OBJECT IDENTIFIER,
 *     bagValue       [0] EXPLICIT ANY DEFINED BY bagId,
 *     bagAttributes  SET OF PKCS12Attribute OPTIONAL
 * }
 * </pre>
 */
public class SafeBag implements ASN1Type {
	private ASN1OID bagId;
	private Object bagValue;
	private Attributes bagAttr;

	SafeBag() {
	}

	SafeBag(ASN1OID bagId, Object bagValue, Attributes bagAttr) {
		this.bagId = bagId;
		this.bagValue = bagValue;
		this.bagAttr = bagAttr;
	}

	public ASN1OID getBagId() {
		return bagId;
	}

	/**
	 * @return a certificate, CRL, PrivateKeyInfo, EncryptedPrivateKeyInfo or
	 *         SafeContents; null for a bag type BagFactory does not know
	 */
	public Object getBagValue() {
		return bagValue;
	}

	/**
	 * @return the bag attributes, or null when there are none
	 */
	public Attributes getBagAttr() {
		return bagAttr;
	}

	/**
	 * The value is wrapped in [0] EXPLICIT. Attributes are written only when non-null, so null and
	 * an empty set differ in the encoding.
	 */
	public void encode(ASN1Encoder enc) throws ASN1Exception {
		int id = enc.encodeSequence();
		enc.encodeObjectIdentifier(bagId);
		int exp = enc.encodeExplicit(ASN1Tag.makeExplicitTag(0));
		try {
			enc.encodeAny(BagFactory.encodeBag(bagId, bagValue));
		} catch (PKCS12Exception e) {
			throw new ASN1Exception(e.getMessage());
		}
		enc.endOf(exp);
		if (bagAttr != null) {
			bagAttr.encode(enc);
		}
		enc.endOf(id);
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		int id = dec.decodeSequence();
		bagId = dec.decodeObjectIdentifier();
		int exp = dec.decodeExplicit(ASN1Tag.makeExplicitTag(0));
		byte[] value = dec.decodeAnyAsByteArray();
		dec.endOf(exp);
		try {
			bagValue = BagFactory.decodeBag(bagId, value);
		} catch (PKCS12Exception e) {
			throw new ASN1Exception(e.getMessage());
		}
		// Reset so a reused bag keeps no old attributes. Attributes are present only when bytes
		// remain in the sequence.
		bagAttr = null;
		if (!dec.endOf(id)) {
			bagAttr = new Attributes();
			bagAttr.decode(dec);
			dec.endOf(id);
		}
	}
}
