/*
 * Models an X.509 attribute certificate as byte-array token attributes: the owner, the attribute
 * types, the issuer, the serial number and the encoded value. Both constructors fix the
 * certificate type. The protected constructor then reads each attribute from the given session and
 * object, and the static getInstance factory wraps that constructor. Setters store raw bytes, and
 * getCkAttributes adds only the attributes marked present, after the parent's.
 */
package com.lordara.pkcs.pkcs11.objects;

import com.lordara.pkcs.pkcs11.PKCS11;
import com.lordara.pkcs.pkcs11.PKCS11Exception;

import java.util.Vector;

public class X509AttributeCertificate extends Certificate
{
	protected ByteArrayAttribute owner;
	protected ByteArrayAttribute attrTypes;
	protected ByteArrayAttribute issuer;
	protected ByteArrayAttribute serial;
	protected ByteArrayAttribute value;
	
	public X509AttributeCertificate()
	{
		this.setCertificateType(CKC_X_509_ATTR_CERT);
		owner = new ByteArrayAttribute(CKA_OWNER);
		attrTypes = new ByteArrayAttribute(CKA_ATTR_TYPES);
		// The issuer is keyed by a literal type code instead of a named constant. The reading
		// constructor uses the same code, so both paths refer to the same attribute.
		issuer = new ByteArrayAttribute(131L);
		serial = new ByteArrayAttribute(CKA_SERIAL_NUMBER);
		value = new ByteArrayAttribute(CKA_VALUE);
	}
	
	protected X509AttributeCertificate(PKCS11 module, long sid, long object)
							throws PKCS11Exception
	{
		super(module, sid, object);
		this.setCertificateType(CKC_X_509_ATTR_CERT);
		owner = new ByteArrayAttribute(CKA_OWNER);
		attrTypes = new ByteArrayAttribute(CKA_ATTR_TYPES);
		issuer = new ByteArrayAttribute(131L);
		serial = new ByteArrayAttribute(CKA_SERIAL_NUMBER);
		value = new ByteArrayAttribute(CKA_VALUE);
		PKCS11Object.getAttributeValue(module, sid, object, owner);
		PKCS11Object.getAttributeValue(module, sid, object, attrTypes);
		PKCS11Object.getAttributeValue(module, sid, object, issuer);
		PKCS11Object.getAttributeValue(module, sid, object, serial);
		PKCS11Object.getAttributeValue(module, sid, object, value);
	}
	
	public ByteArrayAttribute getOwner()
	{
		return owner;
	}
	
	public ByteArrayAttribute getIssuer()
	{
		return issuer;
	}
	
	public ByteArrayAttribute getSerial()
	{
		return serial;
	}
	
	public ByteArrayAttribute getAttributeTypes()
	{
		return attrTypes;
	}
	
	public ByteArrayAttribute getValue()
	{
		return value;
	}
	
	public void setOwner(byte[] b)
	{
		owner.setBytes(b);
	}
	
	public void setIssuer(byte[] b)
	{
		issuer.setBytes(b);
	}
	
	public void setSerial(byte[] b)
	{
		serial.setBytes(b);
	}
	
	public void setAttributeTypes(byte[] b)
	{
		attrTypes.setBytes(b);
	}
	
	public void setValue(byte[] b)
	{
		value.setBytes(b);
	}
	
	public Vector getCkAttributes()
	{
		// Appends in the order owner, issuer, serial, attribute types, value, which differs from
		// the order in which the constructor reads them.
		Vector ret = super.getCkAttributes();
		if (owner.isPresent()) {
			ret.addElement(owner.getCkAttribute());
		}
		if (issuer.isPresent()) {
			ret.addElement(issuer.getCkAttribute());
		}
		if (serial.isPresent()) {
			ret.addElement(serial.getCkAttribute());
		}
		if (attrTypes.isPresent()) {
			ret.addElement(attrTypes.getCkAttribute());
		}
		if (value.isPresent()) {
			ret.addElement(value.getCkAttribute());
		}
		return ret;
	}
	
	/*
	 * Factory method.
	 */
	public static PKCS11Object getInstance(PKCS11 mod, long sid, long obj)
										throws PKCS11Exception
	{
		// Builds the certificate through the reading constructor, so the parent's attributes and
		// all five of its own are fetched before it returns.
		return new X509AttributeCertificate(mod, sid, obj);
	}
}
