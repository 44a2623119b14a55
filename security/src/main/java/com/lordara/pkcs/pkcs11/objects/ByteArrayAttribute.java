package com.lordara.pkcs.pkcs11.objects;

import java.math.BigInteger;

/**
 * General ByteArrayAttribute class.  It is useful to have a class that
 * we can make assumptions about when we encounter it.
 *
 */
public class ByteArrayAttribute extends PKCS11Attribute
{


	/**
	 * Creates a new instance of <code>ByteArrayAttribute</code> with
	 * specified type.
	 *
	 * @param	type	The type of the attribute.
	 */
	public ByteArrayAttribute(long type)
	{
		super(type);
	}


	/**
	 * @return	The byte[] array that represents the value.
	 */
	public byte[] getBytes()
	{
		return (byte[]) ckAttribute.value;
	}


	/**
	 * Sets the value of this attribute.
	 *
	 * @param	val	The byte[] to use as the new value.
	 */
	public void setBytes(byte[] val)
	{
		// A null value marks the attribute absent, so it is left out of attribute lists.
		if (val == null) {
			setPresent(false);
		} else {
			setPresent(true);
		}
		ckAttribute.value = val;
	}


	/**
	 * @return	A BigInteger representation of the array.
	 */
	public BigInteger getBigInteger()
	{
		if (ckAttribute.value == null)
			return null;
		// Read as an unsigned big-endian number: {0xFF} gives 255, not -1.
		return new BigInteger(1, (byte[]) ckAttribute.value);
	}


	/**
	 * Sets the value of this attribute.
	 *
	 * @param	v	The BigInteger to use as the new value.
	 */
	public void setBigInteger(BigInteger v)
	{
		if (v == null) {
			setPresent(false);
			ckAttribute.value = null;
		} else {
			setPresent(true);
			byte[] t = v.toByteArray();
			// toByteArray adds a zero sign byte when the top bit is set, and dropping it stores
			// the unsigned form. Example: 255 gives {0x00, 0xFF} and is stored as {0xFF}. Zero is
			// stored as an empty array, and negative values keep their two's-complement bytes.
			if (t.length > 0 && t[0] == 0) {
				byte[] b = new byte[t.length - 1];
				System.arraycopy(t, 1, b, 0, b.length);
				ckAttribute.value = b;
			} else
				ckAttribute.value = t;
		}
	}


}
