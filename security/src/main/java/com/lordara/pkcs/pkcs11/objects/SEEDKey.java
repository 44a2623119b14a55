package com.lordara.pkcs.pkcs11.objects;

import com.lordara.pkcs.pkcs11.PKCS11;
import com.lordara.pkcs.pkcs11.PKCS11Exception;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Vector;

/**
 * A SEED secret key. Its CKA_VALUE holds the raw key bytes.
 */
public class SEEDKey extends SecretKey 
{
	protected ByteArrayAttribute value;

	/**
	 * Constructor. 초기화
	 */
	public SEEDKey() 
	{
		this.setKeyType(0xDE4369A5L);
		value = new ByteArrayAttribute(CKA_VALUE);
	}

	/**
	 * Constructor. token에 저장된 key 정보 읽어옴.
	 * 
	 * @param module
	 *            Object가 생성되어 있는 token
	 * @param sid
	 *            현재 열려있는 session id
	 * @param object
	 *            읽어 올 key의 token 상의 object id
	 */
	protected SEEDKey(PKCS11 module, long sid, long object) throws PKCS11Exception 
	{
		super(module, sid, object);
		this.setKeyType(0xDE4369A5L);
		value = new ByteArrayAttribute(CKA_VALUE);
		PKCS11Object.getAttributeValue(module, sid, object, value);
	}

	/**
	 * Constructor. 입력된 Java Security key로부터 부터 생성
	 * 
	 * @param skey
	 *            javax.crypto.SecretKey type의 key
	 */
	public SEEDKey(javax.crypto.SecretKey skey) throws java.security.InvalidKeyException 
	{
		// Only the encoded length of skey is checked, through setValue(). Its algorithm name is
		// not.
		this();
		setValue(skey.getEncoded());
	}

	/**
	 * Key의 값 attribute return
	 * 
	 * @return Key의 값 attribute
	 */
	public ByteArrayAttribute getValue() 
	{
		return value;
	}

    /**
     * Key의 값 attribute 설정
     * 
     * @param k SEED Key의 값
     * @exception InvalidKeyException key로 적당하지 않은 값인 경우
     */
    public void setValue(byte[] k) throws java.security.InvalidKeyException {
	// SEED keys are 128 bits, so anything but 16 bytes is rejected and the stored value is left
	// unchanged. A null array throws NullPointerException.
	if (k.length != 16) {
	    throw new java.security.InvalidKeyException();
	}
	value.setBytes(k);
    }

	/**
	 * valid한 attribute들의 참조 vector return
	 * 
	 * @return valid한 attribute들의 참조 vector
	 */
	public Vector getCkAttributes() 
	{
		Vector ret = super.getCkAttributes();
		if (value.isPresent()) 
		{
			ret.addElement(value.getCkAttribute());
		}
		return ret;
	}

	/**
	 * Key를 읽어오기 위한 factory method.
	 * 
	 * @param mod
	 *            Key를 읽어 올 token
	 * @param sid
	 *            현재 열려있는 session id
	 * @param obj
	 *            token 상의 Key의 object id
	 * @return 생성된 Key object
	 */
	public static PKCS11Object getInstance(PKCS11 mod, long sid, long obj)
			throws PKCS11Exception 
	{
		return new SEEDKey(mod, sid, obj);
	}

	/**
	 * javax.crypto.SecretKey를 구현한 SecretKeySpec을 반환한다.
	 * 
	 * @exception InvalidKeyException
	 *                Key의 값이 설정되지 않은경우
	 * @exception NoSuchAlgorithmException
	 *                해당 key type을 위한 key factory가 없는 경우
	 * @exception InvalidKeySpecException
	 *                Key의 값이 invalid한 경우
	 * @return javax.crypto.SecretKey를 구현한 SecretKeySpec object
	 */
	public javax.crypto.SecretKey getAsSecretKey()
			throws java.security.InvalidKeyException,
			java.security.NoSuchAlgorithmException, InvalidKeySpecException {
		// A key read from a token that does not reveal CKA_VALUE has no bytes to hand back.
		if (!value.isPresent()) {
			throw new java.security.InvalidKeyException(
					"Can't convert to javax.crypto.SecretKey");
		}
		byte v[] = value.getBytes();
		return new javax.crypto.spec.SecretKeySpec(v, "SEED");
	}
}
