package com.lordara.pkcs.pkcs11.objects;

import com.lordara.pkcs.pkcs11.PKCS11;
import com.lordara.pkcs.pkcs11.PKCS11Constants;
import com.lordara.pkcs.pkcs11.PKCS11Exception;
import com.lordara.pkcs.pkcs11.data.CK_ATTRIBUTE;

import java.util.Vector;

/**
 * Base class to represent certificates.
 *
 */
public class Certificate extends Storage
{


	/**
	 * CKA_CERTIFICATE_TYPE. It is left out of attribute lists until it has been set or read.
	 */
	protected LongAttribute certificateType;

	/**
	 * No arg constructor.  This will create a new empty object, which
	 * can be used as a template when searching.
	 */
	public Certificate()
	{
		super();
		// Fixing the class as CKO_CERTIFICATE means a template built from this object matches only
		// certificates.
		setObjectClass(PKCS11Constants.CKO_CERTIFICATE);
		certificateType = new LongAttribute(PKCS11Constants.CKA_CERTIFICATE_TYPE);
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
	protected Certificate(PKCS11 module, long session, long object)
		throws PKCS11Exception
	{
		super(module, session, object);
		setObjectClass(PKCS11Constants.CKO_CERTIFICATE);
		certificateType =
			new LongAttribute(PKCS11Constants.CKA_CERTIFICATE_TYPE);

		// Only the certificate type is read here.
		PKCS11Object.getAttributeValue(module, session, object,
									   certificateType);
	}


	/**
	 * @return	The <code>CKA_CERTIFICATE_TYPE</code> attribute.
	 */
	public LongAttribute getCertificateType()
	{
		return certificateType;
	}


	/**
	 * Sets the value of the attribute.
	 *
	 * @param	type	The new value of the attribute.
	 */
	public void setCertificateType(long type)
	{
		certificateType.setLongValue(type);
	}


	/**
	 * @return A Vector containing all of the object's present CK_ATTRIBUTES.
	 */
	public Vector getCkAttributes()
	{
		// The certificate type is appended after the base attributes, and only when present.
		Vector ret = super.getCkAttributes();

		if (certificateType.isPresent())
			ret.addElement(certificateType.getCkAttribute());

		return ret;
	}


	/**
	 * Factory method to return the appropriate type of Certificate
	 * based on the CKA_CERTIFICATE_TYPE attribute.
	 *
	 * @param	mod		The PKCS#11 library.
	 * @param	sid		The open session identifier
	 * @param	hObj	The object identifier.
	 * @return	The matching certificate object, or null if the
	 *			certificate type is not supported.
	 *
	 * @throws	com.lordara.pkcs.pkcs11.PKCS11Exception
	 *				If there is an error retrieving the appropriate
	 *				object from the library.
	 */
	public static PKCS11Object getInstance(PKCS11 mod, long sid, long hObj)
		throws PKCS11Exception
	{

		//
		// Request just the CKA_CERTIFICATE_TYPE attribute.
		//
		long[] types = new long[1];
		types[0] = PKCS11Constants.CKA_CERTIFICATE_TYPE;

		// Only the type is fetched, to choose the subclass that reads the rest. The code uses the
		// first returned attribute as that type.
		CK_ATTRIBUTE[] tmpl = mod.C_GetAttributeValue(sid, hObj, types);
		long certType = tmpl[0].getLong();
		PKCS11Object obj = null;

		// Any other certificate type yields null rather than an exception.
		if (certType == PKCS11Constants.CKC_X_509) {
			obj = X509PublicKeyCertificate.getInstance(mod, sid, hObj);
		} else if (certType == PKCS11Constants.CKC_X_509_ATTR_CERT) {
			obj = X509AttributeCertificate.getInstance(mod, sid, hObj);
		}
		return obj;
	}


}
