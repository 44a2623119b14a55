package com.lordara.pkcs.pkcs11.objects;

import com.lordara.pkcs.pkcs11.PKCS11;
import com.lordara.pkcs.pkcs11.PKCS11Exception;

import java.util.Vector;

public class X509AttributeCertificate extends Certificate
{
	protected ByteArrayAttribute	owner;
	protected ByteArrayAttribute	attrTypes;
	protected ByteArrayAttribute	issuer;
	protected ByteArrayAttribute	serial;
	protected ByteArrayAttribute	value;

	
	public X509AttributeCertificate()
	{
		setCertificateType(1L);

		owner		= new ByteArrayAttribute(132L);
		attrTypes	= new ByteArrayAttribute(133L);
		issuer		= new ByteArrayAttribute(131L);
		serial		= new ByteArrayAttribute(130L);
		value		= new ByteArrayAttribute(17L);
	}

	protected X509AttributeCertificate(PKCS11 module, long sessionID, long objectID)
		throws PKCS11Exception
	{
		super(module, sessionID, objectID);
		setCertificateType(1L);

		owner		= new ByteArrayAttribute(132L);
		attrTypes	= new ByteArrayAttribute(133L);
		issuer		= new ByteArrayAttribute(131L);
		serial		= new ByteArrayAttribute(130L);
		value		= new ByteArrayAttribute(17L);
	
		// Now try to initialize our attributes
		getAttributeValue(module, sessionID, objectID, owner);
		getAttributeValue(module, sessionID, objectID, attrTypes);
		getAttributeValue(module, sessionID, objectID, issuer);
		getAttributeValue(module, sessionID, objectID, serial);
		getAttributeValue(module, sessionID, objectID, value);
	}

	public ByteArrayAttribute getOwner() { return owner; }
	public ByteArrayAttribute getIssuer() { return issuer; }
	public ByteArrayAttribute getSerial() { return serial; }
	public ByteArrayAttribute getAttributeTypes() { return attrTypes; }
	public ByteArrayAttribute getValue() { return value; }

	public void setOwner(byte[] b)	{ owner.setBytes(b); }
	public void setIssuer(byte[] b) { issuer.setBytes(b); }
	public void setSerial(byte[] b) { serial.setBytes(b); }
	public void setAttributeTypes(byte[] b) { attrTypes.setBytes(b); }
	public void setValue(byte[] b) { value.setBytes(b); }

	public Vector getCkAttributes()
	{
		Vector ret = super.getCkAttributes();

		if (owner.isPresent())
			ret.addElement(owner.getCkAttribute());

		if (issuer.isPresent())
			ret.addElement(issuer.getCkAttribute());

		if (serial.isPresent())
			ret.addElement(serial.getCkAttribute());

		if (attrTypes.isPresent())
			ret.addElement(attrTypes.getCkAttribute());

		if (value.isPresent())
			ret.addElement(value.getCkAttribute());

		return ret;
	}

	public static PKCS11Object getInstance(PKCS11 mod, long sid, long obj)
		throws PKCS11Exception
	{ return new X509AttributeCertificate(mod, sid, obj); }

	
}
