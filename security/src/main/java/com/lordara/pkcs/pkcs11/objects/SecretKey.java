package com.lordara.pkcs.pkcs11.objects;

import com.lordara.pkcs.pkcs11.PKCS11;
import com.lordara.pkcs.pkcs11.PKCS11Exception;
import com.lordara.pkcs.pkcs11.data.CK_ATTRIBUTE;

import java.util.Vector;

/**
 * Holds the secret-key usage and protection flags; each getter returns the live attribute object,
 * so callers can check whether it is present and change it in place.
 */
public class SecretKey extends Key 
{
	protected BooleanAttribute sensitive;
	protected BooleanAttribute encrypt;
	protected BooleanAttribute decrypt;
	protected BooleanAttribute sign;
	protected BooleanAttribute verify;
	protected BooleanAttribute wrap;
	protected BooleanAttribute unwrap;
	protected BooleanAttribute extractable;
	protected BooleanAttribute always_sensitive;
	protected BooleanAttribute never_extractable;

	/**
	 * Constructor. 초기화
	 */
	public SecretKey() 
	{
		// Sets the object class so that templates built from this object carry CKO_SECRET_KEY.
		this.setObjectClass(CKO_SECRET_KEY);
		sensitive = new BooleanAttribute(CKA_SENSITIVE);
		encrypt = new BooleanAttribute(CKA_ENCRYPT);
		decrypt = new BooleanAttribute(CKA_DECRYPT);
		sign = new BooleanAttribute(CKA_SIGN);
		verify = new BooleanAttribute(CKA_VERIFY);
		wrap = new BooleanAttribute(CKA_WRAP);
		unwrap = new BooleanAttribute(CKA_UNWRAP);
		extractable = new BooleanAttribute(CKA_EXTRACTABLE);
		always_sensitive = new BooleanAttribute(CKA_ALWAYS_SENSITIVE);
		never_extractable = new BooleanAttribute(CKA_NEVER_EXTRACTABLE);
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
	protected SecretKey(PKCS11 module, long sid, long object)
			throws PKCS11Exception 
	{
		// The superclass reads the inherited attributes first; this class's attributes are created
		// after that and then filled from the token.
		super(module, sid, object);
		this.setObjectClass(CKO_SECRET_KEY);
		sensitive = new BooleanAttribute(CKA_SENSITIVE);
		encrypt = new BooleanAttribute(CKA_ENCRYPT);
		decrypt = new BooleanAttribute(CKA_DECRYPT);
		sign = new BooleanAttribute(CKA_SIGN);
		verify = new BooleanAttribute(CKA_VERIFY);
		wrap = new BooleanAttribute(CKA_WRAP);
		unwrap = new BooleanAttribute(CKA_UNWRAP);
		extractable = new BooleanAttribute(CKA_EXTRACTABLE);
		always_sensitive = new BooleanAttribute(CKA_ALWAYS_SENSITIVE);
		never_extractable = new BooleanAttribute(CKA_NEVER_EXTRACTABLE);
		// One token read per attribute, and each attribute object must exist before it is filled;
		// a failing read propagates PKCS11Exception out of the constructor.
		PKCS11Object.getAttributeValue(module, sid, object, sensitive);
		PKCS11Object.getAttributeValue(module, sid, object, encrypt);
		PKCS11Object.getAttributeValue(module, sid, object, decrypt);
		PKCS11Object.getAttributeValue(module, sid, object, sign);
		PKCS11Object.getAttributeValue(module, sid, object, verify);
		PKCS11Object.getAttributeValue(module, sid, object, wrap);
		PKCS11Object.getAttributeValue(module, sid, object, unwrap);
		PKCS11Object.getAttributeValue(module, sid, object, extractable);
		PKCS11Object.getAttributeValue(module, sid, object, always_sensitive);
		PKCS11Object.getAttributeValue(module, sid, object, never_extractable);
	}

	/**
	 * Encrypt/Decryption 속성 set 인지 read 인지 알려주는 attribute return
	 * 
	 * @return Encrypt/Decryption 속성 set 인지 read 인지 알려주는 attribute
	 */
	public BooleanAttribute isSensitive() 
	{
		// Returns the stored attribute itself, so a value changed through it shows up in
		// getCkAttributes.
		return sensitive;
	}

	/**
	 * 해당 key가 encrypt에 쓰여 질 수 있는지 알려주는 attribute return
	 * 
	 * @return encrypt 가능 여부 attribute
	 */
	public BooleanAttribute usageEncrypt() 
	{
		return encrypt;
	}

	/**
	 * 해당 key가 decrypt에 쓰여 질 수 있는지 알려주는 attribute return
	 * 
	 * @return decrypt 가능 여부 attribute
	 */
	public BooleanAttribute usageDecrypt() {
		return decrypt;
	}

	/**
	 * 해당 key가 signature generation에 쓰여 질 수 있는지 알려주는 attribute return
	 * 
	 * @return signature generation 가능 여부 attribute
	 */
	public BooleanAttribute usageSign() 
	{
		return sign;
	}

	/**
	 * 해당 key가 signature verification에 쓰여 질 수 있는지 알려주는 attribute return
	 * 
	 * @return signature verification 가능 여부 attribute
	 */
	public BooleanAttribute usageVerify() 
	{
		return verify;
	}

	/**
	 * 해당 key가 key wrapping에 쓰여 질 수 있는지 알려주는 attribute return
	 * 
	 * @return key wrapping 가능 여부 attribute
	 */
	public BooleanAttribute usageWrap() 
	{
		return wrap;
	}

	/**
	 * 해당 key가 key unwrapping에 쓰여 질 수 있는지 알려주는 attribute return
	 * 
	 * @return key unwrapping 가능 여부 attribute
	 */
	public BooleanAttribute usageUnwrap() 
	{
		return unwrap;
	}

	/**
	 * 해당 key가 다른 key를 wrapping 하는데 쓰일 수 있는지 알려주는 attribute return
	 * 
	 * @return key wrapping 가능 여부 attribute
	 */
	public BooleanAttribute isExtractable() 
	{
		return extractable;
	}

	/**
	 * CKA_SENSITIVE attribute가 항상 true 인지 알려주는 attribute return
	 * 
	 * @return sensitive attribute 특성 attribute
	 */
	public BooleanAttribute isAlwaysSensitive() 
	{
		return always_sensitive;
	}

	/**
	 * 해당 key가 항상 다른 key를 wrapping 하는데 쓰일 수 있는지 알려주는 attribute return
	 * 
	 * @return key wrapping 가능 여부 attribute
	 */
	public BooleanAttribute isNeverExtractable() {
		return never_extractable;
	}

	/**
	 * Encrypt/Decryption 속성 설정 여부 변경
	 * 
	 * @param flag
	 *            설정 여부
	 */
	public void setSensitive(boolean flag) 
	{
		sensitive.setBooleanValue(flag);
	}

	/**
	 * Encryption 가능 여부 설정
	 * 
	 * @param flag
	 *            Encryption 가능 여부
	 */
	public void setEncrypt(boolean flag) {
		encrypt.setBooleanValue(flag);
	}

	/**
	 * Decryption 가능 여부 설정
	 * 
	 * @param flag
	 *            Decryption 가능 여부
	 */
	public void setDecrypt(boolean flag) {
		decrypt.setBooleanValue(flag);
	}

	/**
	 * Signature generation 가능 여부 설정
	 * 
	 * @param flag
	 *            Signature generation 가능 여부
	 */
	public void setSign(boolean flag) 
	{
		sign.setBooleanValue(flag);
	}

	/**
	 * Signature verification 가능 여부 설정
	 * 
	 * @param flag
	 *            Signature verification 가능 여부
	 */
	public void setVerify(boolean flag) 
	{
		verify.setBooleanValue(flag);
	}

	/**
	 * Key wrapping 가능 여부 설정
	 * 
	 * @param flag
	 *            Key wrapping 가능 여부
	 */
	public void setWrap(boolean flag) 
	{
		wrap.setBooleanValue(flag);
	}

	/**
	 * Key unwrapping 가능 여부 설정
	 * 
	 * @param flag
	 *            Key unwrapping 가능 여부
	 */
	public void setUnwrap(boolean flag) 
	{
		unwrap.setBooleanValue(flag);
	}

	/**
	 * Key를 다른 key 를 wrapping 하는데 쓸 수 있는지 여부 설정
	 * 
	 * @param flag
	 *            key를 wrapping 하는데 쓸 수 있는지 여부
	 */
	public void setExtractable(boolean flag) 
	{
		extractable.setBooleanValue(flag);
	}

	/**
	 * CKA_SENSITIVE attribute가 항상 true 인지 설정
	 * 
	 * @param flag
	 *            CKA_SENSITIVE 항상 true 설정 여부
	 */
	public void setAlwaysSensitive(boolean flag) 
	{
		always_sensitive.setBooleanValue(flag);
	}

	/**
	 * Key를 다른 key 를 wrapping 하는데 쓸 수 있는지 여부 설정
	 * 
	 * @param flag
	 *            key를 wrapping 하는데 쓸 수 있는지 여부
	 */
	public void setNeverExtractable(boolean flag) 
	{
		never_extractable.setBooleanValue(flag);
	}

	/**
	 * valid한 attribute들의 참조 vector return
	 * 
	 * @return valid한 attribute들의 참조 vector
	 */
	public Vector getCkAttributes() 
	{
		// Inherited attributes come first, then only the flags marked present; a flag that was
		// never set or read is left out of the template.
		Vector ret = super.getCkAttributes();
		if (sensitive.isPresent()) 
		{
			ret.addElement(sensitive.getCkAttribute());
		}
		if (encrypt.isPresent()) 
		{
			ret.addElement(encrypt.getCkAttribute());
		}
		if (decrypt.isPresent()) 
		{
			ret.addElement(decrypt.getCkAttribute());
		}
		if (sign.isPresent()) 
		{
			ret.addElement(sign.getCkAttribute());
		}
		if (verify.isPresent()) 
		{
			ret.addElement(verify.getCkAttribute());
		}
		if (wrap.isPresent()) 
		{
			ret.addElement(wrap.getCkAttribute());
		}
		if (unwrap.isPresent()) 
		{
			ret.addElement(unwrap.getCkAttribute());
		}
		if (extractable.isPresent()) 
		{
			ret.addElement(extractable.getCkAttribute());
		}
		if (always_sensitive.isPresent()) 
		{
			ret.addElement(always_sensitive.getCkAttribute());
		}
		if (never_extractable.isPresent()) 
		{
			ret.addElement(never_extractable.getCkAttribute());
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
	 * @param hObj
	 *            token 상의 secret key의 object id
	 * @return 생성된 SecretKey object
	 */
	public static PKCS11Object getInstance(PKCS11 mod, long sid, long hObj)
			throws PKCS11Exception {
		long types[] = new long[1];
		types[0] = CKA_KEY_TYPE;
		// Only CKA_KEY_TYPE is requested, so tmpl[0] is that single attribute, and its value picks
		// the subclass to build.
		CK_ATTRIBUTE[] tmpl = mod.C_GetAttributeValue(sid, hObj, types);
		long type = tmpl[0].getLong();
		PKCS11Object obj = null;
		// Returns null for the unsupported types listed below and for any key type not matched at
		// all.
		if (type == CKK_GENERIC_SECRET) {
			obj = GenericSecretKey.getInstance(mod, sid, hObj);
		} else if (type == CKK_DES2 || type == CKK_DES3) {
			obj = DESedeKey.getInstance(mod, sid, hObj, type);
		} else if (type == CKK_DES) {
			obj = DESKey.getInstance(mod, sid, hObj);
		} else if (type == CKK_RC2) {
			obj = RC2Key.getInstance(mod, sid, hObj);
		} else if (type == CKK_RC4) {
			obj = RC4Key.getInstance(mod, sid, hObj);
		} else if (type == CKK_RC5) {
			obj = RC5Key.getInstance(mod, sid, hObj);
		} else if (type == CKK_CAST	|| type == CKK_CAST3 || type == CKK_CAST128
				|| type == CKK_IDEA || type == CKK_CDMF || type == CKK_SKIPJACK
				|| type == CKK_BATON || type == CKK_JUNIPER) {
			// unsupported key types: no object is created
		} else if (type == 0xDE4369A5L) {
			obj = SEEDKey.getInstance(mod, sid, hObj);
		}
		return obj;
	}

	/**
	 * javax.crypto.SecretKey로 부터 SecretKey 생성
	 * 
	 * @param secretKey
	 *            참고가 될 SecretKey
	 * @return 생성된 SecretKey object
	 * @exception PKCS11Exception
	 *                지원하지 않거나 올바르지 않은 key value
	 */
	public static PKCS11Object getInstance(javax.crypto.SecretKey secretKey)
			throws PKCS11Exception 
	{
		String alg = secretKey.getAlgorithm();
		String fmt = secretKey.getFormat();
		// Only RAW encodings are accepted; the format is checked before the algorithm, so a
		// non-RAW key fails even if its algorithm is unknown. A null format also fails here.
		if (!"RAW".equals(fmt)) {
			throw new PKCS11Exception("Unsupported Key Format : " + fmt);
		}
		PKCS11Object retKey = null;
		try {
			if (alg.equals("DESede")) {
				retKey = new DESedeKey(secretKey);
			} else if (alg.equals("DES")) {
				retKey = new DESKey(secretKey);
			} else if (alg.equals("RC2")) {
				retKey = new RC2Key(secretKey);
			} else if (alg.equals("RC4")) {
				retKey = new RC4Key(secretKey);
			} else if (alg.equals("RC5")) {
				retKey = new RC5Key(secretKey);
			} else if (alg.equals("CAST")	|| alg.equals("CAST3")
					|| alg.equals("CAST5") || alg.equals("CAST128") 
					|| alg.equals("IDEA") || alg.equals("CDMF")	
					|| alg.equals("SKIPJACK") || alg.equals("BATON")
					|| alg.equals("JUNIPER")) {
				// unsupported algorithms: no object is created
			} else if (alg.equals("SEED")){
				retKey = new SEEDKey(secretKey);
			}else {
				retKey = new GenericSecretKey(secretKey);
			}
		} catch (java.security.InvalidKeyException ex) {
			throw new PKCS11Exception("Unsupported Key Type : "
					+ secretKey.getAlgorithm());
		}
		return retKey;
	}
}
