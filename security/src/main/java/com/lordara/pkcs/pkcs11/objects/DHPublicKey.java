package com.lordara.pkcs.pkcs11.objects;

import com.lordara.pkcs.pkcs11.PKCS11;
import com.lordara.pkcs.pkcs11.PKCS11Constants;
import com.lordara.pkcs.pkcs11.PKCS11Exception;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.util.Vector;

import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * Representation of a DH style PublicKey object.
 *
 */
public class DHPublicKey extends PublicKey
{


	/**
	 * P, G and Y must all be present before getAsPublicKey will convert.
	 */
	protected ByteArrayAttribute P;
	protected ByteArrayAttribute G;
	protected ByteArrayAttribute Y;


	/**
	 * No arg constructor.
	 */
	public DHPublicKey()
	{
		super();
		setKeyType(PKCS11Constants.CKK_DH);
		P = new ByteArrayAttribute(PKCS11Constants.CKA_PRIME);
		G = new ByteArrayAttribute(PKCS11Constants.CKA_BASE);
		Y = new ByteArrayAttribute(PKCS11Constants.CKA_VALUE);
	}


	/**
	 * Creates a new object from the existing representation acquired
	 * through <code>C_GetAttributeValue</code>.
	 *
	 * @param	module		The PKCS#11 library who owns the object.
	 * @param	session		The identifier of the open session.
	 * @param	object		The object identifier of the existing object.
	 * @exception	PKCS11Exception
	 *					If there is a problem accessing the
	 *					provided object or attributes.
	 */
	protected DHPublicKey(PKCS11 module, long session, long object)
		throws PKCS11Exception
	{
		super(module, session, object);
		// Set after the superclass constructor, so CKK_DH replaces any key type assigned there.
		setKeyType(PKCS11Constants.CKK_DH);
		P = new ByteArrayAttribute(PKCS11Constants.CKA_PRIME);
		G = new ByteArrayAttribute(PKCS11Constants.CKA_BASE);
		Y = new ByteArrayAttribute(PKCS11Constants.CKA_VALUE);

		// Each attribute is read in its own call. The first failure throws PKCS11Exception and no
		// object is returned.
		PKCS11Object.getAttributeValue(module, session, object, P);
		PKCS11Object.getAttributeValue(module, session, object, G);
		PKCS11Object.getAttributeValue(module, session, object, Y);
	}


	/**
	 * Constructs a new <code>DHPublicKey</code> instance, using a
	 * <code>java.security.PublicKey</code> to derive the underlying
	 * constructor arguments.
	 *
	 * @param	pubKey		The public key to use as a source
	 *						for the <code>DHPublicKey</code>.
	 */
	public DHPublicKey(java.security.PublicKey pubKey)
			throws InvalidKeyException
	{
		// Defaults are built first. A key that is not a javax.crypto DH public key is rejected
		// before any value is set.
		this();
		if (!(pubKey instanceof javax.crypto.interfaces.DHPublicKey))
			throw new InvalidKeyException("Not DH PublicKey");

		javax.crypto.interfaces.DHPublicKey dhKey =
			(javax.crypto.interfaces.DHPublicKey) pubKey;
		// P and G come from the parameter spec, Y from the key itself.
		DHParameterSpec params = dhKey.getParams();

		P.setBigInteger(params.getP());
		G.setBigInteger(params.getG());
		Y.setBigInteger(dhKey.getY());
	}


	/**
	 * @return	The P attribute.
	 */
	public ByteArrayAttribute getP()
	{
		return P;
	}


	/**
	 * @return	The G attribute.
	 */
	public ByteArrayAttribute getG()
	{
		return G;
	}


	/**
	 * @return	The Y attribute.
	 */
	public ByteArrayAttribute getY()
	{
		return Y;
	}



	/**
	 * Set the modulus (P) value.
	 *
	 * @param	p	The new value.
	 */
	public void setP(BigInteger p)
	{
		P.setBigInteger(p);
	}


	/**
	 * Set the base (G) value.
	 *
	 * @param	g	The new value.
	 */
	public void setG(BigInteger g)
	{
		G.setBigInteger(g);
	}


	/**
	 * Set the Y value.
	 *
	 * @param	y	The new value.
	 */
	public void setY(BigInteger y)
	{
		Y.setBigInteger(y);
	}


	/**
	 * @return A Vector containing all of the object's present CK_ATTRIBUTES.
	 */
	public Vector getCkAttributes()
	{
		Vector ret = super.getCkAttributes();

		// Only present attributes are appended, after the superclass entries, in the order P, G,
		// Y.
		if (P.isPresent())
			ret.addElement(P.getCkAttribute());
		if (G.isPresent())
			ret.addElement(G.getCkAttribute());
		if (Y.isPresent())
			ret.addElement(Y.getCkAttribute());

		return ret;
	}


	/**
	 * Static creation method to create a DH key.
	 *
	 * @param	mod		The PKCS#11 library.
	 * @param	sid		The open session identifier
	 * @param	obj		The object identifier.
	 *
	 * @throws	com.lordara.pkcs.pkcs11.PKCS11Exception
	 *				If there is an error retrieving the appropriate
	 *				object from the library.
	 */
	public static PKCS11Object getInstance(PKCS11 mod, long sid, long obj)
		throws PKCS11Exception
	{
		return new DHPublicKey(mod, sid, obj);
	}


	/**
	 * @return	The DHPublicKey object as a
	 *			<code>java.security.PublicKey</code>
	 *
	 * @throws	java.security.NoSuchAlgorithmException
	 *				If the Lordara JCE Provider
	 *				is not installed.
	 * @throws	java.security.spec.InvalidKeySpecException
	 *				If there is a problem with the key material.
	 */
	public java.security.PublicKey getAsPublicKey()
			throws InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException
	{
		if (!P.isPresent() || !G.isPresent() || !Y.isPresent())
			throw new InvalidKeyException("Can't convert to java.security.PublicKey");

		BigInteger p = P.getBigInteger();
		BigInteger g = G.getBigInteger();
		BigInteger y = Y.getBigInteger();

		// DHPublicKeySpec takes (y, p, g), the value first and the parameters after.
		DHPublicKeySpec spec = new DHPublicKeySpec(y, p, g);

		try {
			// One provider is requested by name. If it is not installed, getInstance throws
			// NoSuchProviderException.
			KeyFactory kf = KeyFactory.getInstance("DH", "Lordara");
			return kf.generatePublic(spec);

		} catch (NoSuchProviderException ex) {
			// Rewrapped to fit the declared exceptions, carrying over only the message.
			throw new NoSuchAlgorithmException(ex.getMessage());
		}
	}


}
