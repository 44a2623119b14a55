/*
 * Holds the storage attributes shared by stored objects: the token-object flag, the private flag,
 * the label and the modifiable flag. The public constructor leaves them empty. The protected
 * constructor reads them from a token object after the parent has read its own. Setters give an
 * attribute a value, and getCkAttributes appends only the present ones after the parent's list.
 */
package com.lordara.pkcs.pkcs11.objects;

import com.lordara.pkcs.pkcs11.PKCS11;
import com.lordara.pkcs.pkcs11.PKCS11Exception;

import java.util.Vector;

public class Storage extends PKCS11Object
{
	protected BooleanAttribute tokenObj;
	protected BooleanAttribute privateObj;
	protected StringAttribute label;
	protected BooleanAttribute modifiable;
	
	public Storage()
	{
		tokenObj = new BooleanAttribute(CKA_TOKEN);
		privateObj = new BooleanAttribute(CKA_PRIVATE);
		label = new StringAttribute(CKA_LABEL);
		modifiable = new BooleanAttribute(CKA_MODIFIABLE);
	}
	
	protected Storage(PKCS11 module, long sid, long object)
							throws PKCS11Exception
	{
		super(module, sid, object);
		tokenObj = new BooleanAttribute(CKA_TOKEN);
		privateObj = new BooleanAttribute(CKA_PRIVATE);
		label = new StringAttribute(CKA_LABEL);
		modifiable = new BooleanAttribute(CKA_MODIFIABLE);
		PKCS11Object.getAttributeValue(module, sid, object, tokenObj);
		PKCS11Object.getAttributeValue(module, sid, object, privateObj);
		PKCS11Object.getAttributeValue(module, sid, object, label);
		PKCS11Object.getAttributeValue(module, sid, object, modifiable);
	}
	
	/**
	 * Unlike the other getters, this returns a plain boolean, so an attribute that was never set
	 * or read yields false instead of an absent value.
	 */
	public boolean isTokenObject()
	{
		if (!tokenObj.isPresent()) {
			return false;
		}
		return tokenObj.getBooleanValue();
	}
	
	public BooleanAttribute isPrivateObject()
	{
		return privateObj;
	}
	
	public StringAttribute getLabel()
	{
		return label;
	}
	
	public BooleanAttribute isModifiable()
	{
		return modifiable;
	}
	
	public void setTokenObject(boolean flag)
	{
		tokenObj.setBooleanValue(flag);
	}
	
	public void setPrivateObject(boolean flag)
	{
		privateObj.setBooleanValue(flag);
	}
	
	public void setLabel(String s)
	{
		label.setStringValue(s);
	}
	
	public void setModifiable(boolean flag)
	{
		modifiable.setBooleanValue(flag);
	}
	
	public Vector getCkAttributes()
	{
		// The parent's attributes come first, followed by token, private, label and modifiable in
		// that order.
		Vector ret = super.getCkAttributes();
		if (tokenObj.isPresent()) {
			ret.addElement(tokenObj.getCkAttribute());
		}
		if (privateObj.isPresent()) {
			ret.addElement(privateObj.getCkAttribute());
		}
		if (label.isPresent()) {
			ret.addElement(label.getCkAttribute());
		}
		if (modifiable.isPresent()) {
			ret.addElement(modifiable.getCkAttribute());
		}
		return ret;
	}	
}
