/*
 * Represents an RSA public key as token attributes: the modulus, the modulus bit length and the
 * public exponent. Each attribute object carries a present flag that decides whether it is sent. A
 * key can start empty, be read from a token object through a module, session and handle, or be
 * copied from a standard Java RSA public key. getCkAttributes appends the present attributes to
 * the parent's list. getAsPublicKey rebuilds a Java key from the modulus and exponent through a
 * key factory.
 */
package com.lordara.pkcs.pkcs11.objects;

import com.lordara.pkcs.pkcs11.PKCS11;
import com.lordara.pkcs.pkcs11.PKCS11Exception;

public class RSAPublicKey extends PublicKey
{
	protected ByteArrayAttribute modulus;
	protected LongAttribute bits;
	protected ByteArrayAttribute pubExp;
	
	/**
	 * The key type is set before the attributes are created, so an empty key already carries the
	 * RSA type.
	 */
	public RSAPublicKey()
	{
		this.setKeyType(CKK_RSA);
		modulus = new ByteArrayAttribute(CKA_MODULUS);
		bits = new LongAttribute(CKA_MODULUS_BITS);
		pubExp = new ByteArrayAttribute(CKA_PUBLIC_EXPONENT);
	}
	
	protected RSAPublicKey(PKCS11 module, long sid, long object)
							throws PKCS11Exception
	{
		super(module, sid, object);
		this.setKeyType(CKK_RSA);
		modulus = new ByteArrayAttribute(CKA_MODULUS);
		bits = new LongAttribute(CKA_MODULUS_BITS);
		pubExp = new ByteArrayAttribute(CKA_PUBLIC_EXPONENT);
		// Reads the three RSA attributes from the same session and object that the superclass
		// constructor used.
		PKCS11Object.getAttributeValue(module, sid, object, modulus);
		PKCS11Object.getAttributeValue(module, sid, object, bits);
		PKCS11Object.getAttributeValue(module, sid, object, pubExp);
	}
	
	public RSAPublicKey(java.security.PublicKey pubKey)
							throws java.security.InvalidKeyException
	{
		this();
		// Any key that does not implement the standard RSA public key interface is rejected with
		// InvalidKeyException.
		if (!(pubKey instanceof java.security.interfaces.RSAPublicKey)) {
			throw new java.security.InvalidKeyException("Not RSA PublicKey");
		}
		java.security.interfaces.RSAPublicKey rsaKey =
		(java.security.interfaces.RSAPublicKey)pubKey;
		modulus.setBigInteger(rsaKey.getModulus());
		// The bit length is marked absent, so getCkAttributes leaves it out and only the modulus
		// and exponent come from the Java key.
		bits.setPresent(false);
		pubExp.setBigInteger(rsaKey.getPublicExponent());
	}
	
	public ByteArrayAttribute getModulus()
	{
		return modulus;
	}
	
	public LongAttribute getModulusBits()
	{
		return bits;
	}
	
	public ByteArrayAttribute getPublicExponent()
	{
		return pubExp;
	}
	
	public void setModulus(java.math.BigInteger mod)
	{
		modulus.setBigInteger(mod);
	}
	
	public void setModulusBits(long b)
	{
		bits.setLongValue(b);
	}
	
	public void setPublicExponent(java.math.BigInteger exp)
	{
		pubExp.setBigInteger(exp);
	}
	
	public java.util.Vector getCkAttributes()
	{
		// RSA entries follow the parent's entries in the order modulus, bits, exponent, and absent
		// ones are skipped.
		java.util.Vector ret = super.getCkAttributes();
		if (modulus.isPresent()) {
			ret.addElement(modulus.getCkAttribute());
		}
		if (bits.isPresent()) {
			ret.addElement(bits.getCkAttribute());
		}
		if (pubExp.isPresent()) {
			ret.addElement(pubExp.getCkAttribute());
		}
		return ret;
	}
	
	/*
	 * Factory method.
	 */
	public static PKCS11Object getInstance(PKCS11 mod, long sid, long obj)
										throws PKCS11Exception
	{
	   return new RSAPublicKey(mod, sid, obj);
	}
	
	public java.security.PublicKey getAsPublicKey()
							throws java.security.InvalidKeyException,
								   java.security.NoSuchAlgorithmException,
								   java.security.spec.InvalidKeySpecException
	{
		// Building the spec needs both the modulus and the exponent; the bit length plays no part
		// in the conversion.
		if (!modulus.isPresent() || !pubExp.isPresent()) {
			throw new java.security.InvalidKeyException("Can't convert " +
	"to java.security.PublicKey");
		}
		java.math.BigInteger mod = modulus.getBigInteger();
		java.math.BigInteger exp = pubExp.getBigInteger();
	java.security.spec.RSAPublicKeySpec spec = new 
	java.security.spec.RSAPublicKeySpec(mod,exp);
		try {
			java.security.KeyFactory kf =
			java.security.KeyFactory.getInstance("RSA", "Lordara");
			return kf.generatePublic(spec);
		} catch (java.security.NoSuchProviderException ex) {
			throw new java.security.NoSuchAlgorithmException(ex.getMessage());
		}
	}
}
