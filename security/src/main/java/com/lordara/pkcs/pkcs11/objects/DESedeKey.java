package com.lordara.pkcs.pkcs11.objects;

import com.lordara.pkcs.pkcs11.PKCS11;
import com.lordara.pkcs.pkcs11.PKCS11Constants;
import com.lordara.pkcs.pkcs11.PKCS11Exception;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Vector;

import javax.crypto.spec.SecretKeySpec;

/**
 * Representation of a TripleDES key.
 *
 */
public class DESedeKey extends SecretKey
{


	/**
	 * Holds CKA_VALUE. Its length, not its type, selects CKK_DES2 or CKK_DES3 when set through
	 * setValue.
	 */
	protected ByteArrayAttribute value;


	/**
	 * No-arg constructor.
	 */
	public DESedeKey()
	{
		super();
		setKeyType(PKCS11Constants.CKK_DES3);
		value = new ByteArrayAttribute(PKCS11Constants.CKA_VALUE);
	}


	/**
	 * Creates a new object from the existing representation acquired
	 * through <code>C_GetAttributeValue</code>.
	 *
	 * @param	module		The PKCS#11 library who owns the object.
	 * @param	session		The identifier of the open session.
	 * @param	object		The object identifier of the existing object.
	 * @param	keyType		The key type of the existing object.
	 * @exception	PKCS11Exception
	 *					If there is a problem accessing the
	 *					provided object or attributes.
	 */
	protected DESedeKey(PKCS11 module, long session,
						long object, long keyType)
		throws PKCS11Exception
	{
		super(module, session, object);
		// The token value is not run through setValue, so the key type is whatever the caller
		// passed rather than one derived from the value's length.
		setKeyType(keyType);
		value = new ByteArrayAttribute(PKCS11Constants.CKA_VALUE);
		PKCS11Object.getAttributeValue(module, session, object, value);
	}


	/**
	 * Constructs a new <code>DESedeKey</code> instance, using
	 * a <code>javax.crypto.SecretKey</code> to obtain the raw
	 * key material.
	 *
	 * @param	key		The key to use as a source
	 *					for the underlying constructor.
	 * @exception	java.security.InvalidKeyException
	 *					If the key is not
	 *					a DESede key.
	 */
	public DESedeKey(javax.crypto.SecretKey key) throws InvalidKeyException
	{
		this();
		// The length of the encoding picks the key type in setValue. Only 16 or 24 bytes are
		// accepted.
		setValue(key.getEncoded());
	}


	/**
	 * @return	The <code>CKA_VALUE</code> attribute.
	 */
	public ByteArrayAttribute getValue()
	{
		return value;
	}


	/**
	 * Sets the <code>CKA_VALUE</code> attribute.
	 *
	 * @param	k	The new value.
	 * @exception	java.security.InvalidKeyException
	 *					If the key does not match the DESede key
	 *					specification.
	 */
	public void setValue(byte[] k) throws InvalidKeyException
	{
		//
		// Set the keyType based on the number of components
		// passed in.
		//

		if (k.length == 24)
			setKeyType(PKCS11Constants.CKK_DES3);
		else if (k.length == 16)
			setKeyType(PKCS11Constants.CKK_DES2);
		else
			throw new InvalidKeyException();
		// Reached only for 24 bytes (three keys, CKK_DES3) or 16 bytes (two keys, CKK_DES2). Any
		// other length throws before either the key type or the value changes.
		value.setBytes(k);
	}




	/**
	 * @return A Vector containing all of the object's present CK_ATTRIBUTES.
	 */
	public Vector getCkAttributes()
	{
		Vector ret = super.getCkAttributes();

		if (value.isPresent())
			ret.addElement(value.getCkAttribute());

		return ret;
	}


	/**
	 * Static creation method to create a DESede key.
	 *
	 * @param	mod		The PKCS#11 library.
	 * @param	sid		The open session identifier
	 * @param	obj		The object identifier.
	 * @param	keyType	The key type of the object.
	 *
	 * @throws	com.lordara.pkcs.pkcs11.PKCS11Exception
	 *				If there is an error retrieving the appropriate
	 *				object from the library.
	 */
	public static PKCS11Object getInstance(PKCS11 mod, long sid,
										   long obj, long keyType)
			throws PKCS11Exception
	{
		return new DESedeKey(mod, sid, obj, keyType);
	}


	/**
	 * @return	A <code>javax.crypto.SecretKey</code> object with
	 *			the value of this object.
	 */
	public javax.crypto.SecretKey getAsSecretKey()
			throws InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException
	{
		if (!value.isPresent())
			throw new InvalidKeyException("Can't convert to javax.crypto.SecretKey");

		byte[] v = value.getBytes();
		// Two-key and three-key values are both wrapped under "DESede", with the byte count passed
		// through as stored.
		return new SecretKeySpec(v, "DESede");
	}


}
