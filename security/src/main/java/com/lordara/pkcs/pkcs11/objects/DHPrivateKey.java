package com.lordara.pkcs.pkcs11.objects;

import com.lordara.pkcs.pkcs11.PKCS11;
import com.lordara.pkcs.pkcs11.PKCS11Constants;
import com.lordara.pkcs.pkcs11.PKCS11Exception;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Vector;

import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;

/**
 * Representation of a DH style PrivateKey object.
 *
 */
public class DHPrivateKey extends PrivateKey
{


	/**
	 * P, G and X are all required by getAsPrivateKey. bits (CKA_VALUE_BITS) is optional and plays
	 * no part in the conversion.
	 */
	protected ByteArrayAttribute P;
	protected ByteArrayAttribute G;
	protected ByteArrayAttribute X;
	protected LongAttribute bits;


	/**
	 * No arg constructor.
	 */
	public DHPrivateKey()
	{
		super();
		setKeyType(PKCS11Constants.CKK_DH);
		P = new ByteArrayAttribute(PKCS11Constants.CKA_PRIME);
		G = new ByteArrayAttribute(PKCS11Constants.CKA_BASE);
		X = new ByteArrayAttribute(PKCS11Constants.CKA_VALUE);
		bits = new LongAttribute(PKCS11Constants.CKA_VALUE_BITS);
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
	protected DHPrivateKey(PKCS11 module, long session, long object)
		throws PKCS11Exception
	{
		super(module, session, object);
		// Set after the superclass constructor, so CKK_DH replaces any key type assigned there.
		setKeyType(PKCS11Constants.CKK_DH);

		P = new ByteArrayAttribute(PKCS11Constants.CKA_PRIME);
		G = new ByteArrayAttribute(PKCS11Constants.CKA_BASE);
		X = new ByteArrayAttribute(PKCS11Constants.CKA_VALUE);
		bits = new LongAttribute(PKCS11Constants.CKA_VALUE_BITS);

		// Each attribute is read in its own call. The first failure throws PKCS11Exception and no
		// object is returned.
		PKCS11Object.getAttributeValue(module, session, object, P);
		PKCS11Object.getAttributeValue(module, session, object, G);
		PKCS11Object.getAttributeValue(module, session, object, X);
		PKCS11Object.getAttributeValue(module, session, object, bits);
	}


	/**
	 * Constructs a new DHPrivateKey instance, using a
	 * <code>java.security.PrivateKey</code> to derive the
	 * underlying constructor arguments.
	 *
	 * @param	privKey		The private key to use as a source
	 *						for the <code>DHPrivateKey</code>.
	 */
	public DHPrivateKey(java.security.PrivateKey privKey)
			throws InvalidKeyException
	{
		// this() creates all four attributes before the type check, so the setters below have
		// targets. A key of the wrong type is rejected before any value is set.
		this();
		if (!(privKey instanceof javax.crypto.interfaces.DHPrivateKey))
			throw new InvalidKeyException("Not DH PrivateKey");

		javax.crypto.interfaces.DHPrivateKey dhKey =
			(javax.crypto.interfaces.DHPrivateKey) privKey;

		// P and G come from the key's parameter spec, X from the key itself.
		DHParameterSpec params = dhKey.getParams();

		P.setBigInteger(params.getP());
		G.setBigInteger(params.getG());
		X.setBigInteger(dhKey.getX());

		//
		// The bit length of the private value is left unset.
		//
		bits.setPresent(false);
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
	 * @return	The X attribute.
	 */
	public ByteArrayAttribute getX()
	{
		return X;
	}


	/**
	 * @return	The <code>CKA_VALUE_BITS</code> attribute;
	 *			the bit length of the secret value.
	 */
	public LongAttribute getPrivateValueBits()
	{
		return bits;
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
	 * Set the X value.
	 *
	 * @param	x	The new value.
	 */
	public void setX(BigInteger x)
	{
		X.setBigInteger(x);
	}


	/**
	 * Sets the number of bits of significance in the X value.
	 *
	 * @param	b	The number of bits that represent the X value.
	 */
	public void setPrivateValueBits(long b)
	{
		bits.setLongValue(b);
	}


	/**
	 * @return A Vector containing all of the object's present CK_ATTRIBUTES.
	 */
	public Vector getCkAttributes()
	{
		Vector ret = super.getCkAttributes();

		if (P.isPresent())
			ret.addElement(P.getCkAttribute());
		if (G.isPresent())
			ret.addElement(G.getCkAttribute());
		if (X.isPresent())
			ret.addElement(X.getCkAttribute());
		// Only present attributes are appended, after the superclass entries, in the order P, G,
		// X, bits.
		if (bits.isPresent())
			ret.addElement(bits.getCkAttribute());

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
		return new DHPrivateKey(mod, sid, obj);
	}


	/**
	 * @return	The DHPrivateKey object as a
	 *			<code>java.security.PrivateKey</code>.
	 * @throws	java.security.InvalidKeyException
	 *				If P, G or X is not present.
	 * @throws	java.security.NoSuchAlgorithmException
	 *				If no installed provider supports DH.
	 * @throws	java.security.spec.InvalidKeySpecException
	 *				If there is a problem with the key material.
	 */
	public java.security.PrivateKey getAsPrivateKey()
		throws InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException
	{
		if (!P.isPresent() || !G.isPresent() || !X.isPresent())
			throw new InvalidKeyException("Can't convert to java.security.PrivateKey");

		BigInteger p = P.getBigInteger();
		BigInteger g = G.getBigInteger();
		BigInteger x = X.getBigInteger();

		// DHPrivateKeySpec takes (x, p, g), not the field order P, G, X. Because all three are
		// BigInteger, a swapped order would still compile.
		DHPrivateKeySpec spec = new DHPrivateKeySpec(x, p, g);

		// Uses the first installed provider that supports DH. DHPublicKey instead asks for one
		// provider by name.
		KeyFactory kf = KeyFactory.getInstance("DH");
		return kf.generatePrivate(spec);
	}


}
